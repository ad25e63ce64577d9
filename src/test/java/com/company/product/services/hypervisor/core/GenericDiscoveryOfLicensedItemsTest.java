/*
 * Takes a NAS item through the generic HypervisorDiscoveryFacade, which addresses it by vid. The
 * item is created and first refreshed directly through the NAS service. Facade refreshes then run,
 * first while the transporter emulator's offline file exists and again after it is deleted.
 * Finally the facade checks that the item can be removed and removes it. refresh() starts a facade
 * refresh and polls the stored item until its status and state settle.
 */
package com.company.product.services.hypervisor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.hypervisor.HypervisorDiscovery;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.facade.HypervisorDiscoveryFacade;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * An item of a licensed type (a NAS share, added behind its licence check): the generic discovery facade
 * refreshes it through its type's integration (an unreachable transporter makes it inaccessible, a reachable one OK
 * again), finds nothing that blocks its removal and removes it with its share.
 */
class GenericDiscoveryOfLicensedItemsTest {

    @Test
    void refreshesAndRemovesAnItemThroughTheGenericFacade() throws Exception {
        // A host name unique to the run. It names the transporter, the NAS item and its path, and
        // selects the emulator folder for that host.
        String host = "gen-th-" + System.nanoTime();
        // A remote transporter on port 9446, used by the NAS item.
        DeployPhysicalTransporterRequest th = new DeployPhysicalTransporterRequest();
        th.setName(host);
        th.setHost(host);
        th.setPort(9446);
        th.setLocal(false);
        th.setPreventModification(false);
        th.setFirewalled(false);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Creation and the first refresh share one system call. The refresh is synchronous with
        // errors sent to alerts, so the item read back already carries its state.
        NasDiscoveryItem di = ProgramInside.system(() -> {
            TransporterHost transporter = ProgramInside.bean(ManagePhysicalTransporterOperation.class).deploy(th).getTransporterHost();
            NasDiscoveryService service = ProgramInside.bean(NasDiscoveryService.class);
            NasDiscoveryItem created = service.create(new CreateNasDiscoveryItemRequest().setName(host).setPath("//filer/" + host)
                    .setConnectionType(NasDiscoveryItem.CONNECTION_TYPE.CIFS).setTransporterHost(transporter));
            service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(created).setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return gr.get(NasDiscoveryItem.class, created.getId());
        });
        // With the transporter reachable, the first refresh leaves the item OK.
        assertEquals(Stateful.STATE.OK, di.getState());
        // The facade takes the item's vid, not its database id.
        String vid = InventoryTypeService.toVid(di);
        HypervisorDiscoveryFacade facade = ProgramInside.bean(HypervisorDiscoveryFacade.class);

        // While this file exists in the emulator's folder for host, the test expects the refresh
        // to make the item INACCESSIBLE.
        File offline = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(host), TransporterServiceEmulator.OFFLINE_FILE);
        // The emulator folder may not exist yet, so it is created first.
        Files.createDirectories(offline.getParentFile().toPath());
        Files.writeString(offline.toPath(), "");
        refresh(facade, vid, di.getId(), Stateful.STATE.INACCESSIBLE);
        // With the file gone, the next refresh is expected to bring the item back to OK.
        Files.delete(offline.toPath());
        refresh(facade, vid, di.getId(), Stateful.STATE.OK);

        // canRemove must allow removal before remove is called.
        assertTrue(ProgramInside.system(() -> facade.canRemove(vid)).isCanProceed());
        ProgramInside.system(() -> {
            // KEEP is passed as the transporter action. The checks below cover only the item and
            // its share.
            facade.remove(vid, HypervisorDiscovery.TRANSPORTER_REMOVE_ACTION.KEEP);
            return null;
        });
        assertNull(ProgramInside.system(() -> gr.get(NasDiscoveryItem.class, di.getId())));
        // The share lookup for the removed item also returns null.
        assertNull(ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(di)));
    }

    /** Refreshes through the facade (in the background) and waits for the item to reach the state. */
    private static void refresh(HypervisorDiscoveryFacade facade, String vid, Long id, Stateful.STATE expected) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            // The facade refresh does not wait for the result, so the loop below polls the stored
            // item.
            facade.refresh(vid);
            return null;
        });
        // Re-reads the item every 200 ms for up to 30 s.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            NasDiscoveryItem di = ProgramInside.system(() -> gr.get(NasDiscoveryItem.class, id));
            // Both must hold: the status back to NONE and the state equal to expected. A matching
            // state with any other status keeps polling.
            if (di.getStateInfo().getStatus() == StateInfo.STATUS.NONE && di.getState() == expected) {
                return;
            }
        }
        // Reached only when 30 s pass without the expected settled state.
        throw new AssertionError("the refresh of " + vid + " did not make it " + expected);
    }
}
