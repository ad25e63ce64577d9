/*
 * Drives Cloud Director refreshes against a VcloudStandInServer shared by the class and started on
 * a free port. Each test creates its own discovery item by name. The tests change what the server
 * returns (removed records, API versions), refresh, and read the stored VDC storage policies,
 * networks and alarm events. The public helpers create, refresh, reload, giveVcenterLogin and
 * freePort may be used from other classes. refresh always passes a freshly reloaded item, so
 * earlier updates are seen.
 */
package com.company.product.hypervisors.vcloud.discovery.core;

import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscovery;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemRequestDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.UpdateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConfirmToProceedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConnectionRefusedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudDiscoveryInvalidAuthAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.operations.MarkInventoryItemsOperation;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.DatetimeUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.vcloud.VcloudStandInServer;

/**
 * Refreshes of a Cloud Director against the stand-in - a storage policy and a network deleted in
 * Cloud Director are removed; a refused login and a Cloud Director not answering raise their alarms; an API version
 * above the range waits for confirmation with its alarm, is refreshed once confirmed with the unsupported-version
 * alarm, which is cleared when the version is back in range; once the vCenter behind it has its login, the disks of a
 * VM have the storage policy its record names and none when it names none, so a deleted policy no disk names is gone
 * and one a disk names stays.
 */
public class VcloudRefreshTest {

    /**
     * Shared by every test; tests that change it either restore it or use their own server.
     */
    private static VcloudStandInServer server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = freePort();
        server = new VcloudStandInServer();
        server.start(port);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void removedStorageProfileAndNetworkAreGone() throws Exception {
        VcloudDiscoveryItem di = create("vcd-removal", port, "secret");
        refresh(di);
        // Sorted names: one Gold per VDC and one network each. Removing one storage policy and one
        // network leaves one of each, as the second check shows.
        assertEquals("[Gold, Gold, acme-net, globex-net]", names(di).toString());
        server.remove("StorageProfile", "3b000000-0000-4000-8000-000000000001");
        server.remove("Network", "2a000000-0000-4000-8000-000000000001");
        refresh(di);
        assertEquals("[Gold, globex-net]", names(di).toString());
    }

    @Test
    void failedRefreshRaisesItsAlarm() throws Exception {
        VcloudDiscoveryItem wrongPassword = create("vcd-password", port, "wrong");
        // The wrong password makes the refresh throw, and the latest invalid-auth event carries
        // the item's id as its LParam.
        assertThrows(Exception.class, () -> refresh(wrongPassword));
        assertEquals(wrongPassword.getId(), latest(VcloudDiscoveryInvalidAuthAlarm.class).getLParam());
        // A fresh free port has no listener, so the connection is refused.
        VcloudDiscoveryItem silent = create("vcd-silent", freePort(), "secret");
        assertThrows(Exception.class, () -> refresh(silent));
        assertEquals(silent.getId(), latest(VcloudConnectionRefusedAlarm.class).getLParam());
    }

    @Test
    void versionAboveRangeWaitsForConfirmation() throws Exception {
        // Only 37.0 and 40.0 are offered, which takes the top version above the supported range.
        server.setApiVersions("37.0,40.0");
        try {
            VcloudDiscoveryItem di = create("vcd-version", port, "secret");
            refresh(di);
            assertTrue(reload(di).getConfirmToProceed());
            assertEquals(di.getId(), latest(VcloudConfirmToProceedAlarm.class).getLParam());
            // While confirmation is pending, the refresh stores no storage policies or networks.
            assertEquals(0, names(di).size());

            // Confirming goes through update with the reloaded item, so the current stored state
            // is what gets changed.
            ProgramInside.system(() -> ProgramInside.bean(VcloudDiscoveryService.class).update(
                    new UpdateVcloudDiscoveryItemRequest().setDiscoveryItem(reload(di)).setConfirmed(true)));
            refresh(di);
            assertFalse(names(di).isEmpty());
            Event unsupported = latest(EventError321.class);
            assertEquals(di.getId(), unsupported.getLParam());
            assertEquals(Boolean.FALSE, unsupported.getDismissed());

            server.setApiVersions("37.0");
            refresh(di);
            // The probe yields null while the unsupported-version event is still undismissed and
            // TRUE once it is dismissed.
            assertEquals(Boolean.TRUE, waitFor(() -> latest(EventError321.class).getDismissed() ? true : null, 30));
        } finally {
            // Restores the version list the other tests expect from the shared server, even when
            // an assertion fails.
            server.setApiVersions("35.0,36.0,37.0");
        }
    }

    @Test
    void storageProfileADiskNamesIsKept() throws Exception {
        // Its own server, because the storage policies removed here would otherwise be missing for
        // the tests that share the class server.
        VcloudStandInServer own = new VcloudStandInServer();
        int ownPort = freePort();
        own.start(ownPort);
        try {
            VcloudDiscoveryItem di = create("vcd-disks", ownPort, "secret");
            refresh(di);
            // The second refresh runs after the vCenter login is set, so disks get the policies
            // their records name before any removal.
            giveVcenterLogin(di);
            refresh(di);
            // the VMs of acme-web name acme-vdc's Gold for their disks, globex-db-1 names none
            own.remove("StorageProfile", "3b000000-0000-4000-8000-000000000001");
            own.remove("StorageProfile", "3b000000-0000-4000-8000-000000000002");
            refresh(di);
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            List<String> kept = new ArrayList<>();
            gr.read(() -> {
                for (VirtualDatacenter vdc : gr.getMultipleByAttribute(VirtualDatacenter.class, null, "discoveryItem", gr.get(VcloudDiscoveryItem.class, di.getId()))) {
                    gr.getMultipleByAttribute(VdcStorageProfile.class, null, "usedInVdc", vdc).forEach(p -> kept.add(vdc.getName() + "/" + p.getName()));
                }
            });
            // Both policies were removed, but only acme-vdc's Gold is named by a disk, so it alone
            // is kept.
            assertEquals("[acme-vdc/Gold]", kept.toString());
        } finally {
            own.stop();
        }
    }

    /** The storage policy and network of a VDC Cloud Director still lists are not marked not found, however old their last update. */
    @Test
    void listedStorageProfileAndNetworkAreNotMarked() throws Exception {
        VcloudDiscoveryItem di = create("vcd-listed", port, "secret");
        refresh(di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The context's storage-policy and network maps stand for what Cloud Director lists; they
        // are filled with acme-vdc's stored items below.
        DiscoveryContext context = new UpdateDiscoveryContext(reload(di), null);
        gr.read(() -> {
            VirtualDatacenter vdc = gr.getSingleByAttribute(VirtualDatacenter.class, null, "discoveryItem", gr.get(VcloudDiscoveryItem.class, di.getId()), "name", "acme-vdc");
            gr.getMultipleByAttribute(VdcStorageProfile.class, null, "usedInVdc", vdc).forEach(p -> context.getStorageProfiles().put(p.getName(), p));
            gr.getMultipleByAttribute(VdcNetwork.class, null, "usedInVdc", vdc).forEach(n -> context.getVdcNetworks().put(n.getName(), n));
        });
        // The cut-off time is one minute in the future, so every stored item counts as older than
        // it; listed items must still not be marked.
        Map<HasTypeId, Set<Long>> marked = ProgramInside.system(() -> ProgramInside.bean(MarkInventoryItemsOperation.class)
                .run(context, reload(di), DatetimeUtils.getCurrentDatetime().plusMinutes(1)));
        // A type with nothing marked is absent from the map, hence the empty-set default.
        Set<Long> profiles = marked.getOrDefault(InventoryTypeService.getTypeInfo(VdcStorageProfile.class).getType(), Set.of());
        Set<Long> networks = marked.getOrDefault(InventoryTypeService.getTypeInfo(VdcNetwork.class).getType(), Set.of());
        List<String> kept = new ArrayList<>();
        // Keeps the listed items that were not marked; both acme-vdc items are expected to
        // survive.
        context.getStorageProfiles().values().stream().filter(p -> !profiles.contains(p.getId())).forEach(p -> kept.add(p.getName()));
        context.getVdcNetworks().values().stream().filter(n -> !networks.contains(n.getId())).forEach(n -> kept.add(n.getName()));
        assertEquals("[Gold, acme-net]", kept.toString());
    }

    /** The console gives the login of the vCenter behind the Cloud Director (the edit as its update passes it on behind the licence check). */
    public static void giveVcenterLogin(VcloudDiscoveryItem di) throws Exception {
        ProgramInside.system(() -> {
            String vid = InventoryTypeService.toVid(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, di.getId());
            // Takes the first vCenter the console lists for this item, and its Cloud Director uuid
            // keys the login given below.
            String vcloudUuid = ProgramInside.bean(VcloudDiscovery.class).getVirtualCenters(new VcloudDiscoveryItemRequestDto().setVid(vid))
                    .getVirtualCenters().get(0).getVcloudUuid();
            // Reloads the item so the update starts from its stored state.
            return ProgramInside.bean(VcloudDiscoveryService.class).update(new UpdateVcloudDiscoveryItemRequest().setDiscoveryItem(reload(di))
                    .setVirtualCenters(List.of(new VcloudDiscoveryItemRequestDto.VirtualCenterLogin().setVcloudUuid(vcloudUuid)
                            .setUsername("administrator@vsphere.local").setPassword("secret"))));
        });
    }

    public static VcloudDiscoveryItem create(String name, int port, String password) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(VcloudDiscoveryService.class).create(new CreateVcloudDiscoveryItemRequest()
                .setName(name).setHost("127.0.0.1").setPort(port).setUsername("administrator@System").setPassword(password)));
    }

    public static void refresh(VcloudDiscoveryItem di) throws Exception {
        ProgramInside.system(() -> {
            ProgramInside.bean(VcloudDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(reload(di)));
            return null;
        });
    }

    /**
     * The array carries the entity out of the read lambda, which cannot assign a local.
     */
    public static VcloudDiscoveryItem reload(VcloudDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        VcloudDiscoveryItem[] stored = new VcloudDiscoveryItem[1];
        gr.read(() -> stored[0] = gr.get(VcloudDiscoveryItem.class, di.getId()));
        return stored[0];
    }

    /** The names of the storage policies and networks of the item's VDCs. */
    private static List<String> names(VcloudDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        List<String> names = new ArrayList<>();
        gr.read(() -> {
            for (VirtualDatacenter vdc : gr.getMultipleByAttribute(VirtualDatacenter.class, null, "discoveryItem", gr.get(VcloudDiscoveryItem.class, di.getId()))) {
                gr.getMultipleByAttribute(VdcStorageProfile.class, null, "usedInVdc", vdc).forEach(p -> names.add(p.getName()));
                gr.getMultipleByAttribute(VdcNetwork.class, null, "usedInVdc", vdc).forEach(n -> names.add(n.getName()));
            }
        });
        // Natural order, so the assertions do not depend on query order.
        names.sort(null);
        return names;
    }

    private static Event latest(Class<?> alarm) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        return ProgramInside.system(() -> {
            Event[] latest = new Event[1];
            // Sorted by id descending and limited to one, so this is the newest event with the
            // alarm's name.
            gr.read(() -> latest[0] = gr.getSingleByAttribute(Event.class, Restriction.desc("id").max(1), "name", EventService.getName(alarm)));
            return latest[0];
        });
    }

    /**
     * The port is free once the probe socket closes; until something binds it, connecting to it is
     * refused.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
