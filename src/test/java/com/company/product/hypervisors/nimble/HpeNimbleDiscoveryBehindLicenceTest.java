/*
 * Runs the HPE Nimble discovery, snapshot and cleanup paths end to end against three
 * NimbleStandInServer instances. The class starts them once before both tests and stops them once
 * after, so both tests share them. Each test adds an array through the private add helper, which
 * creates the discovery item and then polls the stored item until its background refresh settles,
 * so later assertions read a finished state. The first test reads the stored volumes, maps a
 * vCenter datastore to one of them, and drives snapshots through the storage snapshot integration
 * while checking the array's own snapshot list; the second test checks the two refusals.
 */
package com.company.product.hypervisors.nimble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.hypervisors.nimble.snapshot.integration.HpeNimbleStorageSnapshotDeviceServiceIntegration;
import com.company.product.hypervisors.nimble.volatiles.integration.HpeNimbleVolatileObjectServiceIntegration;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.services.core.state.Stateful;

import com.vmware.vim25.mo.VsphereInventory;

import standins.nimble.NimbleStandInServer;

/**
 * Behind the licence check of HpeNimbleDiscoveryFacade.create: an HPE Nimble array is added through the
 * discovery item service with the request the facade builds (which refreshes it in the background) and its volumes
 * are read through the array's REST API (a stand-in); a storage snapshot of a volume is taken, exported and deleted
 * as a backup from storage snapshots does, and one left behind is deleted by the cleanup of volatile objects. A vCenter
 * refreshed after the array maps its datastore to the volume it lies on. An
 * account without an administrator or power user role and an array older than NimbleOS 5.0.2 are refused.
 */
class HpeNimbleDiscoveryBehindLicenceTest {

    /**
     * Holds a power user account and the two volumes that the first test reads, maps and
     * snapshots.
     */
    private static NimbleStandInServer array;
    /**
     * Its only account has the operator role, so adding it is expected to fail on permissions.
     */
    private static NimbleStandInServer otherArray;
    /**
     * Its account is an administrator but its version string starts with 4.5, so any refusal can
     * only come from the version and not from the role.
     */
    private static NimbleStandInServer oldArray;

    /**
     * The three servers listen at distinct loopback addresses, so each discovery item reaches only
     * the server it was given.
     */
    @BeforeAll
    static void startArrays() throws Exception {
        // Set before any server starts or any item is added, so whatever reads this property
        // during discovery sees http.
        System.setProperty("nimble.api.scheme", "http");
        array = new NimbleStandInServer("127.0.0.21", "nimble-a1", "6.1.2.100-1052123-opt");
        array.addUser("backup", "Nimble-Pass-1", "poweruser");
        // The two serials differ only in their last character; the first one, that of vmfs-prod,
        // is the serial the vCenter datastore's disk points at later.
        array.addVolume("vmfs-prod", 2199023255552L, "6ab8b6f3c9bd0d2e6c9ce9001a2b3c4d");
        array.addVolume("vmfs-test", 1099511627776L, "6ab8b6f3c9bd0d2e6c9ce9001a2b3c4e");
        otherArray = new NimbleStandInServer("127.0.0.22", "nimble-a2", "6.1.2.100-1052123-opt");
        otherArray.addUser("viewer", "Nimble-Pass-2", "operator");
        oldArray = new NimbleStandInServer("127.0.0.23", "nimble-old", "4.5.0.0-123456-opt");
        oldArray.addUser("backup", "Nimble-Pass-1", "administrator");
    }

    /**
     * Runs once after both tests, stopping every server started above.
     */
    @AfterAll
    static void stopArrays() {
        array.stop();
        otherArray.stop();
        oldArray.stop();
    }

    /**
     * One sequence, because each step needs the item, datastore or snapshot that an earlier step
     * produced.
     */
    @Test
    void discoversTheVolumesOfAnArrayAndSnapshotsOne() throws Exception {
        HpeNimbleDiscoveryItem di = add("127.0.0.21", array, "backup", "Nimble-Pass-1");
        // The message shows the item's alert, or the text null when there is none, if the state is
        // not OK.
        assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
        assertEquals(2, di.getVolumeCount());
        assertEquals("AF40", di.getModel());
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // A TreeSet sorts the name=serial pairs, so the string comparison below does not depend on
        // the order in which the resolver returns volumes.
        TreeSet<String> volumes = new TreeSet<>();
        gr.read(() -> gr.getMultipleByAttribute(HpeNimbleVolume.class, null, HpeNimbleVolume.DISCOVERY_ITEM_COLUMN,
                gr.get(HpeNimbleDiscoveryItem.class, di.getId())).forEach(v -> volumes.add(v.getName() + "=" + v.getSerialNumber())));
        assertEquals("[vmfs-prod=6ab8b6f3c9bd0d2e6c9ce9001a2b3c4d, vmfs-test=6ab8b6f3c9bd0d2e6c9ce9001a2b3c4e]", volumes.toString());

        // a vCenter whose datastore1 lies on vmfs-prod (its extent's disk is naa.<serial>) is mapped to it when refreshed
        String vcHost = "vc-nimble-" + System.nanoTime() + ".lab.local";
        // The disk attribute is put on datastore-20 before the vCenter is created, so its first
        // refresh already sees the extent; the nanoTime in the host name keeps reruns from sharing
        // that inventory entry.
        VsphereInventory.entity(vcHost, "datastore-20").attributes.put("disk", "naa.6ab8b6f3c9bd0d2e6c9ce9001a2b3c4d");
        VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
        // Creation, refresh and the lookup of datastore1 by name run in one system call, which
        // returns only the datastore's id for the mapping checks.
        Long datastore = ProgramInside.system(() -> {
            VmwareDiscoveryItem vc = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(vcHost).setHost(vcHost)
                    .setUsername("administrator@vsphere.local").setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC));
            vmware.refresh(new RefreshDiscoveryItemRequest(vc).setAfterChange(true));
            return ProgramInside.bean(DatastoreService.class).getByDi(vc).stream().filter(ds -> ds.getName().equals("datastore1"))
                    .findFirst().orElseThrow().getId();
        });
        // the array refreshed again keeps the one mapping of the datastore
        for (int refresh = 0; refresh < 2; refresh++) {
            // The check runs before each of the two array refreshes: the first pass checks the
            // mapping made by the vCenter refresh, and the second pass checks it again after one
            // more array refresh, where it must still resolve to vmfs-prod.
            assertEquals("vmfs-prod", ProgramInside.system(() -> ProgramInside.bean(HpeNimbleStorageSnapshotDeviceServiceIntegration.class)
                    .getMappingByHypervisorStorageId(CommonConstants.HvType.VMWARE, datastore).map(v -> ((HpeNimbleVolume) v).getName()).orElse(null)));
            RefreshRequest again = new RefreshRequest().setDiscoveryItem(di);
            // A refresh that is not asynchronous, unlike the background refresh started at
            // creation, so the next pass reads its result.
            again.setAsync(false);
            ProgramInside.system(() -> {
                ProgramInside.bean(HpeNimbleDiscoveryItemService.class).refreshDiscoveryItem(again);
                return null;
            });
        }

        // a backup from storage snapshots takes a snapshot of the volume, exports it and deletes it again
        String volume = ProgramInside.system(() -> InventoryTypeService.toVid(gr.getSingleByAttribute(HpeNimbleVolume.class, null,
                HpeNimbleVolume.DISCOVERY_ITEM_COLUMN, gr.get(HpeNimbleDiscoveryItem.class, di.getId()), "name", "vmfs-prod")));
        // One integration bean serves the create, export and destroy steps and the leftover
        // snapshot.
        HpeNimbleStorageSnapshotDeviceServiceIntegration snapshots = ProgramInside.bean(HpeNimbleStorageSnapshotDeviceServiceIntegration.class);
        // Creates nbr-snap-1 on vmfs-prod, which is addressed by the inventory vid computed just
        // above.
        DoStorageSnapshotActionResponse created = ProgramInside.system(() -> snapshots.doSnapshot(
                DoStorageSnapshotActionRequest.createSnapshotRequest(volume, "nbr-snap-1", "backup", null, 0, null)));
        assertTrue(!created.isFailed(), created.getReason());
        // snapshotNames reads the server's own list, so this checks the array side and not the
        // database.
        assertEquals(List.of("nbr-snap-1"), array.snapshotNames());
        // The export takes the snapshot id from the create response, and the iSCSI target it
        // reports ends with the snapshot's name.
        ExportStorageSnapshotResponse exported = ProgramInside.system(() -> snapshots.exportSnapshotToHosts(
                ExportStorageSnapshotRequest.exportStorageSnapshotRequest(volume, created.getSnapshotId(), null, null)));
        assertTrue(exported.isSucceeded(), exported.getReason());
        assertTrue(exported.getTargetIscsi().endsWith(":nbr-snap-1"), exported.getTargetIscsi());
        // Destroy is given ids from both earlier responses: the snapshot id and the exported
        // volume id.
        DoStorageSnapshotActionResponse destroyed = ProgramInside.system(() -> snapshots.doSnapshot(
                DoStorageSnapshotActionRequest.destroySnapshotRequest(volume, created.getSnapshotId(), exported.getExportedVolumeId())));
        assertTrue(!destroyed.isFailed(), destroyed.getReason());
        // The array holds no snapshot again before the leftover case starts.
        assertEquals(List.of(), array.snapshotNames());

        // a snapshot a backup left behind (recorded as a volatile object) is deleted from the array by the cleanup
        DoStorageSnapshotActionResponse leftover = ProgramInside.system(() -> snapshots.doSnapshot(
                DoStorageSnapshotActionRequest.createSnapshotRequest(volume, "nbr-snap-2", "backup", null, 0, null)));
        // Creating a snapshot is expected to record it as a volatile object of the snapshot type
        // under the discovery item type; the record is matched by the snapshot id from the create
        // response, and orElseThrow fails the test when none matches.
        VolatileObject recorded = ProgramInside.system(() -> ProgramInside.bean(VolatileObjectService.class).getVolatileObjects(
                CommonConstants.HvType.HPE_NIMBLE, HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_SNAPSHOT,
                HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)).stream()
                .filter(vo -> vo.getObjectId().equals(leftover.getSnapshotId())).findFirst().orElseThrow();
        // Unlike the snapshot destroyed above, this one stays on the array until the cleanup runs.
        assertEquals(List.of("nbr-snap-2"), array.snapshotNames());
        // Removing the recorded volatile object through the Nimble integration is what deletes the
        // snapshot on the array, as the next assertion checks.
        ProgramInside.system(() -> {
            ProgramInside.bean(HpeNimbleVolatileObjectServiceIntegration.class).remove(new RemoveIntegrationVolatileObjectRequest()
                    .setVolatileObject(recorded));
            return null;
        });
        assertEquals(List.of(), array.snapshotNames());
    }

    @Test
    void refusesAnAccountWithoutAManagingRoleAndAnOldArray() throws Exception {
        // This account reaches the array, but its operator role is expected to be refused.
        HpeNimbleDiscoveryItem viewer = add("127.0.0.22", otherArray, "viewer", "Nimble-Pass-2");
        assertEquals(Stateful.STATE.INACCESSIBLE, viewer.getState());
        // The description is also used as the failure message, so a different refusal text shows
        // up in the failure.
        assertTrue(viewer.getStateInfo().getAlert().getDescription().contains("insufficient permission"),
                viewer.getStateInfo().getAlert().getDescription());
        // A refused item stores no volumes.
        assertEquals(0, viewer.getVolumeCount());
        // Same credentials and role level that succeed elsewhere, so this refusal rests on the old
        // version string.
        HpeNimbleDiscoveryItem old = add("127.0.0.23", oldArray, "backup", "Nimble-Pass-1");
        assertEquals(Stateful.STATE.INACCESSIBLE, old.getState());
        assertEquals(0, old.getVolumeCount());
    }

    /**
     * Creates the item with the request the facade builds and returns the stored item once its
     * refresh settles; the host is passed separately from the server because the server only
     * supplies the port.
     */
    private static HpeNimbleDiscoveryItem add(String host, NimbleStandInServer server, String user, String password) throws Exception {
        HpeNimbleDiscoveryItemService service = ProgramInside.bean(HpeNimbleDiscoveryItemService.class);
        // The nanoTime suffix keeps item names distinct across calls, and server.port() makes the
        // item reach the server that was passed in.
        Long id = ProgramInside.system(() -> service.createDiscoveryItem(new CreateHpeNimbleDiscoveryItemRequest()
                .setName("nimble-" + System.nanoTime()).setHost(host).setPort(server.port()).setUsername(user)
                .setPassword(password).setDeviceType(HpeNimbleDiscoveryItem.TYPE.HPE_NIMBLE)));
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Polls every 200 ms for up to 30 seconds, reloading the item by id on each pass so that
        // the state written by the background refresh is seen.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            HpeNimbleDiscoveryItem di = ProgramInside.system(() -> gr.get(HpeNimbleDiscoveryItem.class, id));
            // Settled means the status is not UPDATING and there is either an alert, as for a
            // refused account, or change status NONE, as for a finished discovery. For example, a
            // refresh still running returns nothing and the loop sleeps again.
            if (di.getStateInfo().getStatus() != HpeNimbleStateInfo.STATUS.UPDATING
                    && (di.getStateInfo().getAlert() != null || di.getStateInfo().getChangeStatus() == HpeNimbleStateInfo.CHANGE_STATUS.NONE)) {
                return di;
            }
        }
        // Reached only when 30 seconds pass without a settled state.
        throw new AssertionError("the discovery of the array did not end");
    }
}
