package com.company.product.hypervisors.nas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job 58 behind the licence check of NasDiscoveryFacade.create: the share is added through the discovery service
 * with the request the facade builds and refreshed as the facade does (in the background, errors on the item),
 * read through an emulated transporter.
 */
class NasDiscoveryBehindLicenceTest {

    @Test
    void discoversAShareThroughItsTransporterAndRemovesANewItemItCannotRead() throws Exception {
        NasDiscoveryItem di = discover(transporter("nas-th-" + System.nanoTime()), "//filer/share-" + System.nanoTime());
        assertEquals(Stateful.STATE.OK, di.getState());
        assertEquals(StateInfo.CHANGE_STATUS.NONE, di.getStateInfo().getChangeStatus());
        NasFileShare share = ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(di));
        assertEquals(Hierarchical.CONDITION.NORMAL, share.getCondition());
        assertEquals(di.getPath(), share.getPath());

        // a transporter that cannot be reached: the new item gets the reason as its alert and keeps no share
        TransporterHost offline = transporter("nas-off-" + System.nanoTime());
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(offline.getHost());
        Files.createDirectories(folder.toPath());
        Files.writeString(new File(folder, TransporterServiceEmulator.OFFLINE_FILE).toPath(), "");
        NasDiscoveryItem failed = discover(offline, "//filer/gone-" + System.nanoTime());
        assertEquals(Stateful.STATE.INACCESSIBLE, failed.getState());
        assertNotNull(failed.getStateInfo().getAlert());
        assertTrue(failed.getStateInfo().getAlert().getDescription().contains(offline.getHost() + "\" assigned to file share"), failed.getStateInfo().getAlert().getDescription());
        assertNull(ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(failed)));
    }

    private static TransporterHost transporter(String host) throws Exception {
        DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest();
        request.setName(host);
        request.setHost(host);
        request.setPort(9443);
        request.setLocal(false);
        request.setPreventModification(false);
        request.setFirewalled(false);
        return ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class).deploy(request).getTransporterHost());
    }

    private static NasDiscoveryItem discover(TransporterHost th, String path) throws Exception {
        NasDiscoveryService service = ProgramInside.bean(NasDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Long id = ProgramInside.system(() -> {
            NasDiscoveryItem di = service.create(new CreateNasDiscoveryItemRequest().setName(path).setPath(path)
                    .setConnectionType(NasDiscoveryItem.CONNECTION_TYPE.CIFS).setUsername("backup").setPassword("secret")
                    .setTransporterHost(th));
            service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return di.getId();
        });
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            NasDiscoveryItem di = ProgramInside.system(() -> gr.get(NasDiscoveryItem.class, id));
            if (di.getStateInfo().getStatus() == StateInfo.STATUS.NONE && di.getState() != null
                    && (di.getState() != Stateful.STATE.OK || di.getStateInfo().getChangeStatus() == StateInfo.CHANGE_STATUS.NONE)) {
                return di;
            }
        }
        throw new AssertionError("the discovery of " + path + " did not end");
    }
}
