/*
 * Drives the Nutanix discovery service directly. Each test creates an item, refreshes it inside
 * ProgramInside.system, and then reads the stored clusters, hosts, VMs, containers, networks or
 * transporter through GenericResolver.read. The private refresh helper reloads the item by id
 * before each refresh, so a refresh that follows an update works on the stored item; reload is
 * also used to read the state a refresh left behind. The last three tests put System.nanoTime into
 * item names and hosts so that their clusters can be looked up by name alone, while the first two
 * use fixed names.
 */
package com.company.product.hypervisors.nutanix.discovery.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.inventory.facade.collector.NutanixInventoryCollector;
import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.operations.ManageNutanixTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * A Nutanix cluster added behind the licence check of NutanixDiscoveryFacade.create (the service call with the
 * request the facade builds) and refreshed: the cluster with its hosts, storage containers and VMs from the Prism
 * stand-in are in the database. A transporter added on one of its VMs (at the VM's address) is discovered. After the
 * item's address changes, the cluster and hosts Prism no longer lists are kept but not found. A wrong password is
 * refused.
 */
class NutanixDiscoveryServiceTest {

    /**
     * Checks every object stored under the item's clusters after one refresh, then adds a
     * transporter on one discovered VM and discovers it.
     */
    @Test
    void addedClusterIsDiscovered() throws Exception {
        NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
        NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                .setName("ntnx-hyp").setHost("ntnx-hyp.lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
        // This refresh passes the item returned by create as it is, without reloading it first.
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeSet<String> vms = new TreeSet<>();
        TreeSet<String> hosts = new TreeSet<>();
        // A one-element array serves as the counter because the lambda can change an effectively
        // final local only through its contents; the TreeSets sort names so the comparisons are
        // order independent.
        int[] containers = new int[1];
        gr.read(() -> {
            // Loops over all clusters of the item, so names from several clusters would merge into
            // the same sets.
            for (NutanixCluster cluster : gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", gr.get(NutanixDiscoveryItem.class, di.getId()))) {
                gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_CLUSTER, cluster).forEach(vm -> vms.add(vm.getName()));
                gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_CLUSTER, cluster).forEach(h -> hosts.add(h.getName()));
                containers[0] += gr.getMultipleByAttribute(StorageContainer.class, null, StorageContainer.COLUMN_CLUSTER, cluster).size();
            }
        });
        assertEquals("[ntnx-hyp-app-vm, ntnx-hyp-db-vm, ntnx-hyp-test-vm]", vms.toString());
        assertEquals("[ntnx-hyp-node1, ntnx-hyp-node2, ntnx-hyp-node3]", hosts.toString());
        // Requires at least one container, not a particular count.
        assertTrue(containers[0] > 0);

        // a transporter on the cluster's app VM, added behind the transporter check as the transporter facade does
        VirtualMachine[] app = new VirtualMachine[1];
        // getSingleByAttribute filters on the name alone and is not scoped to this item.
        gr.read(() -> app[0] = gr.getSingleByAttribute(VirtualMachine.class, null, "name", "ntnx-hyp-app-vm"));
        // The username, password and SSH port are used to reach the VM; the cluster id is taken
        // from the VM that was found.
        AddNutanixTransporterRequest add = new AddNutanixTransporterRequest().setVmId(app[0].getId()).setClusterId(app[0].getCluster().getId())
                .setUsername("nutanix").setPassword("secret").setSshPort(22);
        // Transporter settings: listening port 9446, a data port range from 9448 to 10000 that
        // starts above the listening port, and load factor 6.
        add.setId(0L).setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6).setLocal(false)
                .setPreventModification(false).setFirewalled(false);
        // The operation's result carries the stored transporter host, and discover is then run on
        // that host.
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(ManageNutanixTransporterOperation.class).add(add)).getTransporterHost();
        ProgramInside.system(() -> {
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            return null;
        });
        TransporterHost[] stored = new TransporterHost[1];
        // Reloaded by id after discovery, so the address and state that discovery stored are read
        // instead of those on the object returned by add.
        gr.read(() -> stored[0] = gr.get(TransporterHost.class, th.getId()));
        // The host is expected to be the VM's address rather than its name.
        assertEquals("10.10.0.11", stored[0].getHost());
        // Change status NONE together with state OK is expected once the discovery has finished.
        assertEquals(StateInfo.CHANGE_STATUS.NONE, stored[0].getStateInfo().getChangeStatus());
        assertEquals(Stateful.STATE.OK, stored[0].getStateInfo().getState());
    }

    /**
     * The item is refreshed at one address, then pointed at another and refreshed again, and
     * finally a separate item with a wrong password is refused.
     */
    @Test
    void hostsGoneFromItemAddressAreNotFoundAndWrongPasswordIsRefused() throws Exception {
        NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
        NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                .setName("ntnx-move").setHost("ntnx-a.lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
        refresh(service, di);
        // The request is built from the reloaded item. The cast covers the whole chain, whose
        // setters return a type other than the update request.
        ProgramInside.system(() -> service.update((UpdateNutanixDiscoveryItemRequest) new UpdateNutanixDiscoveryItemRequest()
                .setDiscoveryItem(reload(di)).setHost("ntnx-b.lab.local")));
        // The second refresh reads the new address, so what the first address listed is expected
        // to be marked rather than deleted.
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Clusters and hosts share one TreeMap keyed by name, which gives a sorted string for the
        // comparison.
        TreeMap<String, String> hosts = new TreeMap<>();
        gr.read(() -> {
            for (NutanixCluster cluster : gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", gr.get(NutanixDiscoveryItem.class, di.getId()))) {
                hosts.put(cluster.getName(), cluster.getCondition().name());
                gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_CLUSTER, cluster)
                        .forEach(h -> hosts.put(h.getName(), h.getCondition().name()));
            }
        });
        // For example, ntnx-a-node1 is listed by the first refresh, missing from the second, and
        // kept with NOT_FOUND, while everything listed at ntnx-b is NORMAL.
        assertEquals("{ntnx-a-cluster=NOT_FOUND, ntnx-a-node1=NOT_FOUND, ntnx-a-node2=NOT_FOUND, ntnx-a-node3=NOT_FOUND, "
                + "ntnx-b-cluster=NORMAL, ntnx-b-node1=NORMAL, ntnx-b-node2=NORMAL, ntnx-b-node3=NORMAL}", hosts.toString());

        // Creating an item with a wrong password succeeds; the failure is expected only at
        // refresh.
        NutanixDiscoveryItem wrong = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                .setName("ntnx-wrong").setHost("ntnx-wrong.lab.local").setUsername("admin").setPassword("wrong").setPort(9440)));
        // The refresh must throw with an authentication message, and the reloaded item must then
        // record that failure as INACCESSIBLE.
        Exception e = assertThrows(Exception.class, () -> refresh(service, wrong));
        assertTrue(e.getMessage().contains("Authentication failed"), e.getMessage());
        assertEquals(Stateful.STATE.INACCESSIBLE, reload(wrong).getState());
    }

    /** A cluster Prism no longer lists keeps the cores and sockets of its hosts. */
    @Test
    void aClusterGoneFromItsItemKeepsItsCoresAndSockets() throws Exception {
        NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
        // The nanoTime suffix makes the cluster name this test's own, so the lookups by name below
        // find this test's cluster.
        String name = "ntnx-c" + System.nanoTime();
        NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                .setName(name).setHost(name + ".lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // counts[0] holds the text read before the address change and counts[1] the text read
        // after it.
        String[] counts = new String[2];
        gr.read(() -> {
            NutanixCluster cluster = gr.getSingleByAttribute(NutanixCluster.class, null, "name", name + "-cluster");
            counts[0] = cluster.getCoreCount() + " cores, " + cluster.getSocketCount() + " sockets";
        });
        // Moving the item to the -b host means the next refresh no longer lists this cluster.
        ProgramInside.system(() -> service.update((UpdateNutanixDiscoveryItemRequest) new UpdateNutanixDiscoveryItemRequest()
                .setDiscoveryItem(reload(di)).setHost(name + "-b.lab.local")));
        refresh(service, di);
        gr.read(() -> {
            NutanixCluster cluster = gr.getSingleByAttribute(NutanixCluster.class, null, "name", name + "-cluster");
            // The cluster is kept in the database and marked NOT_FOUND.
            assertEquals("NOT_FOUND", cluster.getCondition().name());
            counts[1] = cluster.getCoreCount() + " cores, " + cluster.getSocketCount() + " sockets";
        });
        // A core count of zero before the move would make the equality below pass trivially, so it
        // is ruled out first.
        assertTrue(!counts[0].startsWith("0 "), counts[0]);
        assertEquals(counts[0], counts[1]);
    }

    /** The virtual environment view collected under an added item holds the item's cluster. */
    @Test
    void theViewCollectedUnderAnItemHoldsItsCluster() throws Exception {
        // Uses its own item name, so its single cluster can be told apart from those of the other
        // tests.
        NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
        String name = "ntnx-v" + System.nanoTime();
        NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                .setName(name).setHost(name + ".lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
        refresh(service, di);
        NutanixInventoryCollector collector = ProgramInside.bean(NutanixInventoryCollector.class);
        // The NUTANIX_VIRTUAL_ENVIRONMENT view is collected with the item's own vid as the root.
        List<InventoryNode> nodes = ProgramInside.system(() -> collector.collect(new CollectInventoryRequest()
                .setViewType(INVENTORY_VIEW_TYPE.NUTANIX_VIRTUAL_ENVIRONMENT).setRootNodeVid(InventoryTypeService.toVid(di))));
        // The returned list holds just one node, the cluster named after the item.
        assertEquals("[" + name + "-cluster]", nodes.stream().map(InventoryNode::getName).toList().toString());
    }

    /** The inventory collected under a network of an added item is that network. */
    @Test
    void theInventoryCollectedUnderANetworkIsThatNetwork() throws Exception {
        NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
        String name = "ntnx-n" + System.nanoTime();
        NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                .setName(name).setHost(name + ".lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The network is found by both the item column and the name Prod-VLAN10, and its vid
        // becomes the root of the collection.
        String[] vid = new String[1];
        gr.read(() -> vid[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(Network.class, null,
                Network.COLUMN_DI, gr.get(NutanixDiscoveryItem.class, di.getId()), "name", "Prod-VLAN10")));
        NutanixInventoryCollector collector = ProgramInside.bean(NutanixInventoryCollector.class);
        List<InventoryNode> nodes = ProgramInside.system(() -> collector.collect(new CollectInventoryRequest()
                .setViewType(INVENTORY_VIEW_TYPE.NUTANIX_NETWORKS_TREE).setRootNodeVid(vid[0])));
        // The list returned for the networks tree rooted at a network holds that network's own vid
        // and nothing else.
        assertEquals("[" + vid[0] + "]", nodes.stream().map(InventoryNode::getVid).toList().toString());
    }

    /**
     * Reloads the item before refreshing, so the request carries the stored state, including a
     * host changed by update. An exception from the refresh propagates to the caller, and the
     * wrong password test relies on that.
     */
    private static void refresh(NutanixDiscoveryService service, NutanixDiscoveryItem di) throws Exception {
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(reload(di)));
            return null;
        });
    }

    /**
     * Reads the item by id inside a read block; the one-element array carries the result out of
     * the lambda.
     */
    private static NutanixDiscoveryItem reload(NutanixDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        NutanixDiscoveryItem[] stored = new NutanixDiscoveryItem[1];
        gr.read(() -> stored[0] = gr.get(NutanixDiscoveryItem.class, di.getId()));
        return stored[0];
    }
}
