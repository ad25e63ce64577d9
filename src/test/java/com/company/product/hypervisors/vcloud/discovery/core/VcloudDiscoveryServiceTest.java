/*
 * Checks Cloud Director discovery in two ways. The first test creates a discovery item against a
 * local VcloudStandInServer and refreshes it. It then reads the vApps and their VMs back from the
 * database and walks the inventory tree rooted at the item. The second test builds a merge context
 * directly and reads its datacenter map back.
 */
package com.company.product.hypervisors.vcloud.discovery.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import standins.vcloud.VcloudStandInServer;

/**
 * A Cloud Director added through its discovery service (it has no console facade) and refreshed against the
 * Cloud Director stand-in: its vApps and their VMs are in the database and in the environment inventory tree
 * (organization, VDC, vApp, VM). A VM merge context keeps the virtual datacenter map it is given.
 */
class VcloudDiscoveryServiceTest {

    @Test
    void addedDirectorIsDiscovered() throws Exception {
        // Binding port 0 gets a free port, which the server takes once the probe socket is closed.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VcloudStandInServer server = new VcloudStandInServer();
        server.start(port);
        try {
            VcloudDiscoveryService service = ProgramInside.bean(VcloudDiscoveryService.class);
            // Created and refreshed as the system, so the refresh fills the database from the
            // server listening on that port.
            VcloudDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVcloudDiscoveryItemRequest()
                    .setName("vcd-hyp").setHost("127.0.0.1").setPort(port).setUsername("administrator@System").setPassword("secret")));
            ProgramInside.system(() -> {
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                return null;
            });
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            TreeMap<String, String> vms = new TreeMap<>();
            // Collects VM name to vApp name for the item's vApps; the TreeMap orders by VM name,
            // which fixes the toString compared below.
            gr.read(() -> {
                for (Vapp vapp : gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", gr.get(VcloudDiscoveryItem.class, di.getId()))) {
                    gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp).forEach(vm -> vms.put(vm.getName(), vapp.getName()));
                }
            });
            assertEquals("{acme-web-1=acme-web, acme-web-2=acme-web, globex-db-1=globex-db}", vms.toString());
            // the environment tree below the item: organizations, their VDCs, vApps and VMs
            List<InventoryNode> tree = ProgramInside.system(() -> ProgramInside.bean(InventoryNodeService.class).collect(
                    new CollectInventoryRequest().setViewType(ApiConstants.INVENTORY_VIEW_TYPE.VCLOUD_ENVIRONMENT)
                            .setRootNodeVid(InventoryTypeService.toVid(di))));
            // The first root's first child is the organization; acme is expected first.
            InventoryNode acme = tree.get(0).getChildren().get(0);
            assertEquals("acme", acme.getName());
            // Goes from the organization to its first VDC and then to that VDC's first vApp;
            // acme-web holds two VMs, matching the database check above.
            InventoryNode vapp = acme.getChildren().get(0).getChildren().get(0);
            assertEquals("acme-web", vapp.getName());
            assertEquals(2, vapp.getChildren().size());
        } finally {
            server.stop();
        }
    }

    @Test
    void mergeContextKeepsTheGivenDatacenterMap() {
        Map<String, VirtualDatacenter> vdcs = new HashMap<>();
        vdcs.put("vm-1", new VirtualDatacenter().setName("acme-vdc"));
        // The last two maps are passed empty; only the datacenter map matters here.
        MergeVmDiscoveryContext context = new MergeVmDiscoveryContext(new VcloudDiscoveryItem(), vdcs, new HashMap<>(), new HashMap<>());
        VirtualDatacenter vdc = context.getVirtualDatacenters().get("vm-1");
        // A missing entry yields null, so it fails as an assertion and not as a
        // NullPointerException.
        assertEquals("acme-vdc", vdc == null ? null : vdc.getName());
    }
}
