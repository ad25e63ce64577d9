/*
 * Tests HypervDiscoveryService by creating items inside ProgramInside.system, refreshing them, and
 * reading hosts, VMs, state and alerts back through GenericResolver read and write blocks. The
 * refresh helper reloads the item by id before each refresh, so the request carries the stored row
 * rather than an instance from an earlier transaction; reload is also used before update. Results
 * leave the resolver lambdas through one-element arrays or through collections declared outside
 * them. Each test uses its own item and host names, which keeps its rows apart from the other
 * tests.
 */
package com.company.product.hypervisors.hyperv.discovery.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.UpdateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.facade.HypervDiscoveryFacade;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;

import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * A Hyper-V host added behind the licence check of HypervDiscoveryFacade.create (the service call with the
 * request the facade builds) and refreshed: the host and its VMs from the WS-Man stand-in are in the database, in the
 * facade's item (host and VM counts) and in the hosts-and-clusters inventory tree. A cluster
 * item is discovered with its cluster and node; one whose host reports no cluster is refused and left inaccessible.
 * After an item's address changes, the host no longer there and its VMs are kept but not found; the VMs' guest
 * addresses are stored. A wrong password is refused, and a VM its host then will not delete stays in the inventory. A tenant's copy of an item keeps its alert when the master's
 * alert is cleared.
 */
class HypervDiscoveryServiceTest {

    @Test
    void addedHostIsDiscovered() throws Exception {
        HypervDiscoveryService service = ProgramInside.bean(HypervDiscoveryService.class);
        HypervDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateHypervDiscoveryItemRequest()
                .setName("hv-hyp").setType(HypervDiscoveryItem.TYPE.HOST).setHost("hv-hyp.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setPort(5986).setSkipHttpsListenerConfig(false)));
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeSet<String> vms = new TreeSet<>();
        gr.read(() -> {
            // A HOST item is expected to have exactly one host row, found through the item's
            // discovery-item column.
            HypervHost host = gr.getSingleByAttribute(HypervHost.class, null, HypervHost.COLUMN_DI, gr.get(HypervDiscoveryItem.class, di.getId()));
            gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host).forEach(vm -> vms.add(vm.getName()));
        });
        assertEquals("[hv-hyp-vm1, hv-hyp-vm2]", vms.toString());

        // what the console then shows: the item with its counts, and the host with its VMs in the inventory tree
        HypervDiscoveryItemDto dto = ProgramInside.system(() -> ProgramInside.bean(HypervDiscoveryFacade.class).getDiscoveryItem(di.getId()));
        assertEquals(1, dto.getHostCount());
        assertEquals(2, dto.getVmCount());
        List<InventoryNode> tree = ProgramInside.system(() -> ProgramInside.bean(InventoryNodeService.class).collect(
                new CollectInventoryRequest().setViewType(ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_HOSTS_CLUSTERS)
                        .setRootNodeVid(InventoryTypeService.toVid(di))));
        // The first root node is the item; its first child is the host, whose children are the two
        // VMs, with vm1 first.
        InventoryNode host = tree.get(0).getChildren().get(0);
        assertEquals(2, host.getChildren().size());
        assertEquals("hv-hyp-vm1", host.getChildren().get(0).getName());
    }

    @Test
    void clusterItemIsDiscoveredWithItsNode() throws Exception {
        HypervDiscoveryService service = ProgramInside.bean(HypervDiscoveryService.class);
        HypervDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateHypervDiscoveryItemRequest()
                .setName("hvc-hyp").setType(HypervDiscoveryItem.TYPE.CLUSTER).setHost("hvc-hyp.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setPort(5986)));
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        });
        List<InventoryNode> tree = ProgramInside.system(() -> ProgramInside.bean(InventoryNodeService.class).collect(
                new CollectInventoryRequest().setViewType(ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_HOSTS_CLUSTERS)
                        .setRootNodeVid(InventoryTypeService.toVid(di))));
        // For a CLUSTER item the tree goes item, then cluster, then node, then the node's two VMs.
        InventoryNode cluster = tree.get(0).getChildren().get(0);
        assertEquals("hvc-hyp-cluster", cluster.getName());
        assertEquals("hvc-hyp", cluster.getChildren().get(0).getName());
        assertEquals(2, cluster.getChildren().get(0).getChildren().size());
    }

    @Test
    void clusterItemOnStandaloneHostIsRefused() throws Exception {
        HypervDiscoveryService service = ProgramInside.bean(HypervDiscoveryService.class);
        HypervDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateHypervDiscoveryItemRequest()
                .setName("hv-hyp-cluster").setType(HypervDiscoveryItem.TYPE.CLUSTER).setHost("hv-single.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setPort(5986)));
        // The refresh throws a message naming the missing cluster and, as read back below, still
        // stores the item as INACCESSIBLE.
        Exception e = assertThrows(HypervDiscoveryServiceException.class, () -> ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        }));
        assertTrue(e.getMessage().contains("no cluster"), e.getMessage());
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        HypervDiscoveryItem[] stored = new HypervDiscoveryItem[1];
        gr.read(() -> stored[0] = gr.get(HypervDiscoveryItem.class, di.getId()));
        assertEquals(Stateful.STATE.INACCESSIBLE, stored[0].getState());
    }

    @Test
    void hostGoneFromItemAddressIsNotFoundAndVmAddressesAreStored() throws Exception {
        HypervDiscoveryService service = ProgramInside.bean(HypervDiscoveryService.class);
        HypervDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateHypervDiscoveryItemRequest()
                .setName("hv-move").setType(HypervDiscoveryItem.TYPE.HOST).setHost("hv-move-a.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setPort(5986)));
        refresh(service, di);
        // The update starts from the row the first refresh wrote; the cast is needed because
        // setDiscoveryItem returns a more general request type.
        ProgramInside.system(() -> service.update((UpdateHypervDiscoveryItemRequest) new UpdateHypervDiscoveryItemRequest()
                .setDiscoveryItem(reload(di)).setHost("hv-move-b.lab.local")));
        // After the second refresh, the hosts from the old address are still linked to the item
        // but marked NOT_FOUND, while the new address adds its own host and VMs as NORMAL.
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The TreeMap keyed by host or VM name keeps the expected string in name order; each VM's
        // value joins its condition with its stored guest addresses.
        TreeMap<String, String> found = new TreeMap<>();
        gr.read(() -> {
            for (HypervHost host : gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.COLUMN_DI, gr.get(HypervDiscoveryItem.class, di.getId()))) {
                found.put(host.getName(), host.getCondition().name());
                gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host)
                        .forEach(vm -> found.put(vm.getName(), vm.getCondition() + " " + vm.getIpAddresses()));
            }
        });
        assertEquals("{hv-move-a=NOT_FOUND, hv-move-a-vm1=NOT_FOUND [192.168.10.11], hv-move-a-vm2=NOT_FOUND [192.168.10.12], "
                + "hv-move-b=NORMAL, hv-move-b-vm1=NORMAL [192.168.10.11], hv-move-b-vm2=NORMAL [192.168.10.12]}", found.toString());

        HypervDiscoveryItem wrong = ProgramInside.system(() -> service.create(new CreateHypervDiscoveryItemRequest()
                .setName("hv-wrong").setType(HypervDiscoveryItem.TYPE.HOST).setHost("hv-wrong.lab.local")
                .setUsername("LAB\\administrator").setPassword("wrong").setPort(5986)));
        // With the wrong password the refresh throws an access-denied message and leaves the item
        // INACCESSIBLE.
        Exception e = assertThrows(HypervDiscoveryServiceException.class, () -> refresh(service, wrong));
        assertTrue(e.getMessage().contains("Access denied"), e.getMessage());
        assertEquals(Stateful.STATE.INACCESSIBLE, reload(wrong).getState());
    }

    @Test
    void vmIsKeptInTheInventoryWhenItsHostRefusesToDeleteIt() throws Exception {
        HypervDiscoveryService service = ProgramInside.bean(HypervDiscoveryService.class);
        HypervDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateHypervDiscoveryItemRequest()
                .setName("hv-destroy").setType(HypervDiscoveryItem.TYPE.HOST).setHost("hv-destroy.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setPort(5986)));
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        VirtualMachine[] vm = new VirtualMachine[1];
        // The stored password is changed after a successful refresh, so the later destroy call
        // fails while the VM row is still there.
        gr.write(() -> {
            gr.save(gr.get(HypervDiscoveryItem.class, di.getId()).setPassword("changed"));
            vm[0] = gr.getSingleByAttribute(VirtualMachine.class, null, "name", "hv-destroy-vm1");
        });
        // destroyVirtualMachine throws, and the VM's row must survive: the failure does not remove
        // it from the inventory.
        assertThrows(HypervDiscoveryServiceException.class, () -> ProgramInside.system(() -> {
            service.destroyVirtualMachine(new DestroyVirtualMachineRequest().setVirtualMachine(vm[0]));
            return null;
        }));
        VirtualMachine[] kept = new VirtualMachine[1];
        gr.read(() -> kept[0] = gr.get(VirtualMachine.class, vm[0].getId()));
        // A missing row gives null as the actual value, so the assertion fails with a value
        // instead of a NullPointerException.
        assertEquals("hv-destroy-vm1", kept[0] == null ? null : kept[0].getName());
    }

    @Test
    void tenantCopyKeepsItsAlertWhenTheMasterAlertIsCleared() throws Exception {
        HypervDiscoveryService service = ProgramInside.bean(HypervDiscoveryService.class);
        HypervDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateHypervDiscoveryItemRequest()
                .setName("hv-alert").setType(HypervDiscoveryItem.TYPE.HOST).setHost("hv-alert.lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setPort(5986)));
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        HypervDiscoveryItem[] copy = new HypervDiscoveryItem[1];
        // The master's alert is set and saved, and the clone is saved in the same write, so the
        // copy starts with the same alert.
        gr.write(() -> {
            HypervDiscoveryItem master = gr.get(HypervDiscoveryItem.class, di.getId());
            master.getStateInfo().setAlert(new Alert().setErrorCode(7L).setTitle("Host unreachable").setDescription("no answer"));
            gr.save(master);
            // what assigning the item to a tenant stores: a clone of the master item
            copy[0] = gr.save((HypervDiscoveryItem) master.cloneInstance(InventoryTypeService.toVid(master)));
        });
        // The master's alert is cleared in a separate write; the copy, read by its own id, must
        // still have the title set above.
        gr.write(() -> gr.save(gr.get(HypervDiscoveryItem.class, di.getId()).getStateInfo().setAlert(null)));
        Alert[] alert = new Alert[1];
        gr.read(() -> alert[0] = gr.get(HypervDiscoveryItem.class, copy[0].getId()).getStateInfo().getAlert());
        assertEquals("Host unreachable", alert[0] == null ? null : alert[0].getTitle());
    }

    /**
     * Reloads the item before refreshing, so the request carries the current stored row, for
     * example after update changed its host.
     */
    private static void refresh(HypervDiscoveryService service, HypervDiscoveryItem di) throws Exception {
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(reload(di)));
            return null;
        });
    }

    /**
     * Reads the item by id in its own resolver read and passes it out through a one-element array.
     */
    private static HypervDiscoveryItem reload(HypervDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        HypervDiscoveryItem[] stored = new HypervDiscoveryItem[1];
        gr.read(() -> stored[0] = gr.get(HypervDiscoveryItem.class, di.getId()));
        return stored[0];
    }
}
