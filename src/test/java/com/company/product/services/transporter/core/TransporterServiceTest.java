package com.company.product.services.transporter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.event.EventError66;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.operation.DetectTransporterOnHostOperation;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The console has no unlicensed way to add a transporter, so it is added as the physical transporter
 * operation adds one (behind the licence's transporter count) and discovered through the transporter emulator: it is
 * first detected on its host, then added, discovered (the access monitor notes the release of its lock), pinged,
 * asked to reach a job's hosts, found outdated when its host reports an older version, found unreachable when its
 * host is offline and again by the refresh of all transporters when it is back, and removed.
 */
class TransporterServiceTest {

    @Test
    void transporterIsDetectedAddedDiscoveredPingedAndRemoved() throws Exception {
        TransporterService service = ProgramInside.bean(TransporterService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String host = "tr-" + System.nanoTime();
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(host);

        DetectTransporterOnHostResponse detected = ProgramInside.system(() -> ProgramInside.bean(DetectTransporterOnHostOperation.class)
                .run(new DetectTransporterOnHostRequest(host, null, null)));
        assertTrue(detected.isPresentOnHost());
        assertNull(detected.getTransporterHost());

        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class)
                .add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446)
                        .setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                        .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(false).setPreventModification(false)
                        .setFirewalled(false)).getTransporterHost());
        assertTrue(th.getStateInfo().getChangeStatus().createIsPending());
        assertTrue(service.isConfigured());

        th = discover(service, gr, th);
        assertEquals(Stateful.STATE.OK, th.getStateInfo().getState());
        assertFalse(th.getStateInfo().getChangeStatus().hasChanges());
        assertEquals(detected.getUuid(), th.getRuntimeInfo().getUuid());
        assertEquals(th.getId(), ProgramInside.system(() -> ProgramInside.bean(DetectTransporterOnHostOperation.class)
                .run(new DetectTransporterOnHostRequest(host, null, null))).getTransporterHost().getId());
        assertNull(ping(service, th), "a discovered transporter answers");
        TransporterHost accessed = th;
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(TransporterAccessMonitorService.class).getLastAccessTime(accessed)),
                "the discovery's lock was released");

        // the hosts a job works with are pinged from the transporter (through the plugin's transporter emulator)
        Files.writeString(folder.toPath().resolve(TransporterServiceEmulator.FAILING_COMMANDS_FILE), "db-unreachable");
        TransporterHost pinging = th;
        TransporterAvailableForResponse reach = ProgramInside.system(() -> service.isTransporterAvailableFor(new TransporterAvailableForJobsRequest(
                pinging, null, List.of(new HostInfo("web", "web-01", null, false, null), new HostInfo("db", "db-unreachable", null, false, null)))));
        assertTrue(reach.isTransporterAvailable());
        assertTrue(reach.getAvailabilityInfo().get("web-01").isAvailable());
        assertFalse(reach.getAvailabilityInfo().get("db-unreachable").isAvailable());
        assertTrue(Files.readString(folder.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE)).contains("ping -c 1 -W 3 web-01"));
        Files.delete(folder.toPath().resolve(TransporterServiceEmulator.FAILING_COMMANDS_FILE));

        // an older transporter: ping says so, and its discovery raises the outdated alarm
        Files.writeString(folder.toPath().resolve(TransporterServiceEmulator.VERSION_FILE), "10.0.0.1");
        assertEquals(TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE, ping(service, th));
        th = discover(service, gr, th);
        assertTrue(TransporterVersionService.isOutdated(th));
        Alerter alerter = ProgramInside.context().getBean("AlerterTransporter", Alerter.class);
        TransporterHost outdated = th;
        assertNotNull(ProgramInside.system(() -> alerter.getLastEventFor(outdated, EventError66.class)));
        Files.delete(folder.toPath().resolve(TransporterServiceEmulator.VERSION_FILE));

        // a host that does not answer
        Files.writeString(folder.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE), "");
        assertEquals(TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE, ping(service, th));
        th = discover(service, gr, th);
        assertEquals(Stateful.STATE.INACCESSIBLE, th.getStateInfo().getState());
        Files.delete(folder.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE));
        // back online: the refresh of all transporters finds it again
        ProgramInside.system(() -> {
            ProgramInside.bean(DiscoverAllTransportersOperation.class).run(DiscoverAllTransporterRequest.buildSyncIgnoreLocks());
            return null;
        });
        th = ProgramInside.system(() -> gr.get(TransporterHost.class, outdated.getId()));
        assertEquals(Stateful.STATE.OK, th.getStateInfo().getState());

        TransporterHost removed = th;
        assertTrue(ProgramInside.system(() -> service.canRemove(new CanRemoveTransporterRequest().setTransporterHost(removed)
                .setFromMasterTenant(true))).isCanProceed());
        ProgramInside.system(() -> {
            service.remove(new RemoveTransporterRequest().setInstance(removed));
            return null;
        });
        assertNull(ProgramInside.system(() -> gr.get(TransporterHost.class, removed.getId())));
    }

    private static TransporterHost discover(TransporterService service, GenericResolver gr, TransporterHost th) throws Exception {
        return ProgramInside.system(() -> {
            service.discover(new DiscoverTransporterRequest().setTransporterHost(th));
            return gr.get(TransporterHost.class, th.getId());
        });
    }

    private static TRANSPORTER_CONNECTION_ERROR ping(TransporterService service, TransporterHost th) throws Exception {
        return ProgramInside.system(() -> service.ping(new PingTransporterRequest().setTransporterHost(th).setCheckState(true))).getError();
    }
}
