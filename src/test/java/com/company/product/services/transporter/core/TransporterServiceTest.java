/*
 * Exercises the transporter service end to end against the transporter emulator, whose per-host
 * folder holds control files. Writing a failing-commands, version or offline file there changes
 * how the emulated host answers, and deleting it restores normal answers. The main test carries
 * one transporter through detection, addition, discovery, ping, reachability checks, the outdated
 * and offline states, a refresh of all transporters and removal, reading the stored host back by
 * id after each step. Service calls run inside ProgramInside.system, while the alert test uses
 * GenericResolver read and write blocks directly. The last test expects patching a Linux installer
 * without placeholders to fail.
 */
package com.company.product.services.transporter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.CreateActiveDirectConnectTransporterPackageRequest;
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
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.CreateActiveDirectConnectTransporterPackageOperation;
import com.company.product.services.transporter.core.operation.DetectTransporterOnHostOperation;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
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
 * host is offline and again by the refresh of all transporters when it is back, and removed. A tenant's copy of a
 * transporter keeps its alert when the master transporter is back to OK (which drops the master's alert).
 */
class TransporterServiceTest {

    @Test
    void transporterIsDetectedAddedDiscoveredPingedAndRemoved() throws Exception {
        TransporterService service = ProgramInside.bean(TransporterService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // A unique host name gives each run a new emulator folder and a new stored host.
        String host = "tr-" + System.nanoTime();
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(host);

        // Detected before it is added: the emulator reports a transporter present on the host, but
        // no stored transporter host matches it yet.
        DetectTransporterOnHostResponse detected = ProgramInside.system(() -> ProgramInside.bean(DetectTransporterOnHostOperation.class)
                .run(new DetectTransporterOnHostRequest(host, null, null)));
        assertTrue(detected.isPresentOnHost());
        assertNull(detected.getTransporterHost());

        // The data port range 9448 to 10000 lies above the control port 9446, and the host is
        // added as non-local.
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class)
                .add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446)
                        .setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                        .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(false).setPreventModification(false)
                        .setFirewalled(false)).getTransporterHost());
        // Right after the add the create is still pending, yet the service already counts as
        // configured.
        assertTrue(th.getStateInfo().getChangeStatus().createIsPending());
        assertTrue(service.isConfigured());

        // discover returns the reloaded host, so th is reassigned each time and later checks see
        // stored state.
        th = discover(service, gr, th);
        assertEquals(Stateful.STATE.OK, th.getStateInfo().getState());
        assertFalse(th.getStateInfo().getChangeStatus().hasChanges());
        // Discovery stores the uuid that detection saw, and a second detection now resolves to the
        // stored host.
        assertEquals(detected.getUuid(), th.getRuntimeInfo().getUuid());
        assertEquals(th.getId(), ProgramInside.system(() -> ProgramInside.bean(DetectTransporterOnHostOperation.class)
                .run(new DetectTransporterOnHostRequest(host, null, null))).getTransporterHost().getId());
        // ping returns only the connection error, so null means the transporter answered.
        assertNull(ping(service, th), "a discovered transporter answers");
        // Lambdas need effectively final locals, so th is copied into accessed, pinging, outdated
        // and removed at each point where one is needed.
        TransporterHost accessed = th;
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(TransporterAccessMonitorService.class).getLastAccessTime(accessed)),
                "the discovery's lock was released");

        // the hosts a job works with are pinged from the transporter (through the plugin's transporter emulator)
        Files.writeString(folder.toPath().resolve(TransporterServiceEmulator.FAILING_COMMANDS_FILE), "db-unreachable");
        TransporterHost pinging = th;
        // web-01 answers, while db-unreachable is listed in the failing-commands file. The
        // transporter itself therefore stays available, and only that host is reported
        // unavailable. The availability map is keyed by host address, not by name.
        TransporterAvailableForResponse reach = ProgramInside.system(() -> service.isTransporterAvailableFor(new TransporterAvailableForJobsRequest(
                pinging, null, List.of(new HostInfo("web", "web-01", null, false, null), new HostInfo("db", "db-unreachable", null, false, null)))));
        assertTrue(reach.isTransporterAvailable());
        assertTrue(reach.getAvailabilityInfo().get("web-01").isAvailable());
        assertFalse(reach.getAvailabilityInfo().get("db-unreachable").isAvailable());
        // The command log shows that the check was a single ping with a three-second wait, run on
        // the emulated transporter.
        assertTrue(Files.readString(folder.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE)).contains("ping -c 1 -W 3 web-01"));
        // Removed so the failing host does not affect the steps that follow.
        Files.delete(folder.toPath().resolve(TransporterServiceEmulator.FAILING_COMMANDS_FILE));

        // an older transporter: ping says so, and its discovery raises the outdated alarm
        Files.writeString(folder.toPath().resolve(TransporterServiceEmulator.VERSION_FILE), "10.0.0.1");
        // With the version file present, ping already reports OUT_OF_DATE before any new
        // discovery.
        assertEquals(TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE, ping(service, th));
        th = discover(service, gr, th);
        assertTrue(TransporterVersionService.isOutdated(th));
        Alerter alerter = ProgramInside.context().getBean("AlerterTransporter", Alerter.class);
        TransporterHost outdated = th;
        // The transporter alerter must have recorded an EventError66 for this host after the
        // outdated discovery.
        assertNotNull(ProgramInside.system(() -> alerter.getLastEventFor(outdated, EventError66.class)));
        // Removed so the offline checks below are judged on reachability alone.
        Files.delete(folder.toPath().resolve(TransporterServiceEmulator.VERSION_FILE));

        // a host that does not answer
        Files.writeString(folder.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE), "");
        // With the offline file present, ping reports HOST_UNREACHABLE and discovery stores the
        // host as INACCESSIBLE.
        assertEquals(TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE, ping(service, th));
        th = discover(service, gr, th);
        assertEquals(Stateful.STATE.INACCESSIBLE, th.getStateInfo().getState());
        Files.delete(folder.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE));
        // back online: the refresh of all transporters finds it again
        ProgramInside.system(() -> {
            // The state is read straight after run returns, so this refresh must have finished by
            // then, ignoring any locks held on transporters.
            ProgramInside.bean(DiscoverAllTransportersOperation.class).run(DiscoverAllTransporterRequest.buildSyncIgnoreLocks());
            return null;
        });
        // outdated still holds the same id, so the host is reloaded after the refresh.
        th = ProgramInside.system(() -> gr.get(TransporterHost.class, outdated.getId()));
        assertEquals(Stateful.STATE.OK, th.getStateInfo().getState());

        TransporterHost removed = th;
        // Removal is checked from the master tenant's side before remove is called.
        assertTrue(ProgramInside.system(() -> service.canRemove(new CanRemoveTransporterRequest().setTransporterHost(removed)
                .setFromMasterTenant(true))).isCanProceed());
        ProgramInside.system(() -> {
            service.remove(new RemoveTransporterRequest().setInstance(removed));
            return null;
        });
        // After remove, a lookup by the old id returns null.
        assertNull(ProgramInside.system(() -> gr.get(TransporterHost.class, removed.getId())));
    }

    @Test
    void tenantCopyKeepsItsAlertWhenTheMasterAlertIsCleared() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TransporterHostService hosts = ProgramInside.bean(TransporterHostService.class);
        String host = "tr-alert-" + System.nanoTime();
        // Only host, port, load factor and local are set, and no discovery follows, so the alert
        // is attached by hand.
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class)
                .add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446)
                        .setLoadFactor(6).setLocal(false)).getTransporterHost());
        // The title is what the copy is later checked for.
        hosts.attachAlert(th, new Alert().setErrorCode(7L).setTitle("Transporter unreachable").setDescription("no answer"));
        // One-element arrays carry the copy and the title out of the resolver lambdas.
        TransporterHost[] copy = new TransporterHost[1];
        gr.write(() -> {
            TransporterHost master = gr.get(TransporterHost.class, th.getId());
            // what assigning the transporter to a tenant stores: a clone of the master with a clone of its state
            TransporterHost local = (TransporterHost) master.cloneInstance(InventoryTypeService.toVid(master));
            local.setStateInfo(master.getStateInfo().cloneInstance());
            // The saved copy's id is used both for the read and for the cleanup.
            copy[0] = gr.save(local);
        });
        String[] title = new String[1];
        try {
            // Setting the master to OK drops the master's alert, and the copy is then read in its
            // own read block.
            hosts.setState(th, Stateful.STATE.OK);
            gr.read(() -> {
                Alert alert = gr.get(TransporterHost.class, copy[0].getId()).getStateInfo().getAlert();
                // A missing alert yields a null title, which fails the assertion below instead of
                // throwing.
                title[0] = alert == null ? null : alert.getTitle();
            });
        } finally {
            // the copy stands for no tenant's transporter, so it does not stay among the transporters that others count
            gr.write(() -> gr.remove(gr.get(TransporterHost.class, copy[0].getId())));
        }
        // Checked after the finally block, so the copy is removed whether or not the read
        // succeeded.
        assertEquals("Transporter unreachable", title[0]);
    }

    @Test
    void aLinuxInstallerWithoutItsPlaceholdersIsNotTakenAsPatched() throws Exception {
        // The installer is a real shell script that simply contains none of the placeholders the
        // patch looks for.
        File installer = Files.createTempFile("installer", ".sh").toFile();
        Files.writeString(installer.toPath(), "#!/bin/sh\necho no placeholders\n");
        // Every request field is set, so the installer's content is what the call has to reject.
        CreateActiveDirectConnectTransporterPackageRequest request = new CreateActiveDirectConnectTransporterPackageRequest()
                .setFile(installer).setIpAddress("10.0.0.1").setPort(9446).setActiveDcAppPassword("cGFzcw==")
                .setFingerprint("ab:cd").setTenantUuid("tenant");
        assertThrows(TransporterServiceException.class,
                () -> ProgramInside.bean(CreateActiveDirectConnectTransporterPackageOperation.class).patchLinuxInstallerFile(request));
    }

    /**
     * Discovers the host and reloads it by id within the same system call, so callers get the
     * stored result.
     */
    private static TransporterHost discover(TransporterService service, GenericResolver gr, TransporterHost th) throws Exception {
        return ProgramInside.system(() -> {
            service.discover(new DiscoverTransporterRequest().setTransporterHost(th));
            return gr.get(TransporterHost.class, th.getId());
        });
    }

    /**
     * checkState is set on each ping, and only the error is returned, which is null when the
     * transporter is reachable.
     */
    private static TRANSPORTER_CONNECTION_ERROR ping(TransporterService service, TransporterHost th) throws Exception {
        return ProgramInside.system(() -> service.ping(new PingTransporterRequest().setTransporterHost(th).setCheckState(true))).getError();
    }
}
