/*
 * Each test reserves a free local port, starts a ProxmoxStandInServer on it, creates discovery
 * items through ProxmoxDiscoveryService, refreshes them, and then checks the database and the
 * environment tree. Every service call runs as a callback of ProgramInside.system, and entity
 * reads, including each VM's host and discovery item, run inside GenericResolver.read. The finally
 * block of each test stops the server and then removes every item the test created, whether or not
 * its assertions passed. The two helpers at the end build host-item requests and turn a failed
 * refresh into a returned exception, so that a test can assert on the failure's message.
 */
package com.company.product.hypervisors.proxmox.discovery.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;

import java.net.ServerSocket;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import standins.proxmox.ProxmoxStandInServer;

/**
 * A Proxmox VE cluster added through its discovery service (it has no console facade) and refreshed against
 * the Proxmox stand-in: its VMs are in the database, each on the node the server reports, and in the environment
 * inventory tree below the item's cluster. A host item on that clustered server stays a host item with its own node,
 * and a second host item for the same node is refused; a host item at the other node's address holds that node. An
 * item added with a wrong password is refused by the server, and takes its new name and password from an edit; an
 * edit to a wrong password is refused and rolled back.
 */
class ProxmoxDiscoveryServiceTest {

    @Test
    void addedClusterIsDiscovered() throws Exception {
        // Binding port 0 lets the operating system choose a free port, and try-with-resources
        // closes the socket at once so that the server can bind the same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        // The server is started before the item is created and refreshed, and it stays up until
        // the finally block.
        server.start(port);
        ProxmoxDiscoveryService service = ProgramInside.bean(ProxmoxDiscoveryService.class);
        ProxmoxDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateProxmoxDiscoveryItemRequest()
                .setName("pve-hyp").setType(ProxmoxDiscoveryItem.TYPE.CLUSTER).setHost("127.0.0.1").setPort(port)
                .setUsername("root@pam").setPassword("secret").setSshPort(22)));
        try {
            ProgramInside.system(() -> {
                // The block returns null because ProgramInside.system is used here with a callback
                // that returns a value.
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                return null;
            });
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            // The TreeMap keeps VM names sorted, so its toString is stable and can be compared
            // with a literal string.
            TreeMap<String, String> vms = new TreeMap<>();
            gr.read(() -> {
                for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                    // getAll returns the VMs of every discovery item in the database, so only the
                    // VMs of this item are kept.
                    if (di.getId().equals(vm.getDiscoveryItem().getId())) {
                        vms.put(vm.getName(), vm.getHost().getName());
                    }
                }
            });
            // The cluster's three VMs are spread over two nodes: tmpl-debian and web-01 on pve1,
            // and win-01 on pve2.
            assertEquals("{tmpl-debian=pve1, web-01=pve1, win-01=pve2}", vms.toString());
            // the environment tree below the item: its cluster, the nodes, their VMs
            List<InventoryNode> tree = ProgramInside.system(() -> ProgramInside.bean(InventoryNodeService.class).collect(
                    new CollectInventoryRequest().setViewType(ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_ENVIRONMENT)
                            .setRootNodeVid(InventoryTypeService.toVid(di))));
            // The tree's first node is the item itself, and its first child is the cluster. Below
            // the cluster are the two nodes, whose children add up to the same three VMs as the
            // map.
            InventoryNode cluster = tree.get(0).getChildren().get(0);
            assertEquals("pve-cluster", cluster.getName());
            assertEquals(2, cluster.getChildren().size());
            assertEquals(3, cluster.getChildren().stream().mapToInt(node -> node.getChildren().size()).sum());
        } finally {
            // The server is stopped first, and the item is still removed afterwards, even when an
            // assertion above failed.
            server.stop();
            ProgramInside.system(() -> {
                service.remove(di);
                return null;
            });
        }
    }

    @Test
    void hostItemKeepsItsNodeOnClusteredServerAndNodeIsAddedOnce() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        server.start(port);
        ProxmoxDiscoveryService service = ProgramInside.bean(ProxmoxDiscoveryService.class);
        ProxmoxDiscoveryItem first = ProgramInside.system(() -> service.create(hostItem("pve-host-a", port)));
        ProxmoxDiscoveryItem second = ProgramInside.system(() -> service.create(hostItem("pve-host-b", port)));
        ProxmoxDiscoveryItem other = ProgramInside.system(() -> service.create(hostItem("pve-host-c", port).setHost("127.0.0.2")));
        try {
            ProgramInside.system(() -> {
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(first));
                return null;
            });
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            TreeMap<String, String> vms = new TreeMap<>();
            gr.read(() -> {
                assertTrue(gr.get(ProxmoxDiscoveryItem.class, first.getId()) != null);
                for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                    if (first.getId().equals(vm.getDiscoveryItem().getId())) {
                        // The suffix " in a cluster" would appear if the refresh had attached the
                        // host to a cluster. The expected value below has no suffix, which shows
                        // that the host item stays a standalone host.
                        vms.put(vm.getName(), vm.getHost().getName() + (vm.getHost().getCluster() == null ? "" : " in a cluster"));
                    }
                }
            });
            // Only pve1's two VMs are stored for the first item, and their host carries the item's
            // name, pve-host-a, not the node name pve1.
            assertEquals("{tmpl-debian=pve-host-a, web-01=pve-host-a}", vms.toString());
            // assertThrows catches any exception that ProgramInside.system lets out of the
            // refresh. The message must name the item that already holds the node.
            Exception refused = assertThrows(Exception.class, () -> ProgramInside.system(() -> {
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(second));
                return null;
            }));
            assertTrue(refused.getMessage().contains("already in the inventory under pve-host-a"), refused.getMessage());
            // a host item at the second node's address holds that node, with its VM
            assertEquals(null, refresh(service, other));
            // win-01 is the VM that the cluster test found on pve2.
            gr.read(() -> assertEquals("[win-01]", gr.getAll(VirtualMachine.class).stream()
                    .filter(vm -> other.getId().equals(vm.getDiscoveryItem().getId())).map(VirtualMachine::getName).toList().toString()));
        } finally {
            server.stop();
            ProgramInside.system(() -> {
                service.remove(first);
                service.remove(second);
                service.remove(other);
                return null;
            });
        }
    }

    @Test
    void editChangesNameAndCredentialsAndAWrongPasswordIsRefused() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        server.start(port);
        ProxmoxDiscoveryService service = ProgramInside.bean(ProxmoxDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Creating the item with the wrong password does not fail. The refusal only shows when the
        // item is refreshed.
        ProxmoxDiscoveryItem di = ProgramInside.system(() -> service.create(hostItem("pve-edit", port).setPassword("wrong")));
        try {
            assertTrue(refresh(service, di).getMessage().contains("authentication failure"));
            // The cast is needed because the setter chain's static type is not
            // UpdateProxmoxDiscoveryItemRequest. The update changes both the name and the
            // password.
            ProgramInside.system(() -> service.update((UpdateProxmoxDiscoveryItemRequest) new UpdateProxmoxDiscoveryItemRequest()
                    .setDiscoveryItem(di).setName("pve-edit-2").setPassword("secret")));
            // With the corrected password the refresh passes, so the edit took effect.
            assertEquals(null, refresh(service, di));
            // An update to a wrong password is not refused by the update itself. It leaves a
            // pending change on the item's state info.
            ProxmoxDiscoveryItem edited = ProgramInside.system(() -> service.update((UpdateProxmoxDiscoveryItemRequest)
                    new UpdateProxmoxDiscoveryItemRequest().setDiscoveryItem(di).setPassword("wrong")));
            assertTrue(edited.getStateInfo().getChangeStatus().changeIsPending());
            // The refresh fails again, so the pending wrong password is the one in use.
            assertTrue(refresh(service, di).getMessage().contains("authentication failure"));
            ProgramInside.system(() -> {
                // Rolling back discards the pending change, so the stored item goes back to the
                // last accepted edit.
                service.rollback(di);
                return null;
            });
            gr.read(() -> {
                ProxmoxDiscoveryItem stored = gr.get(ProxmoxDiscoveryItem.class, di.getId());
                // List.of puts the name, the password and the change flag into one assertion, so a
                // single message shows all three values.
                assertEquals(List.of("pve-edit-2", "secret", false), List.of(stored.getName(), stored.getPassword(),
                        stored.getStateInfo().getChangeStatus().hasChanges()));
            });
        } finally {
            server.stop();
            ProgramInside.system(() -> {
                service.remove(di);
                return null;
            });
        }
    }

    /** The failure of a refresh of the item, null when it succeeds. */
    private static Exception refresh(ProxmoxDiscoveryService service, ProxmoxDiscoveryItem di) {
        // Only an Exception is caught and returned. An Error such as a failed assertion still ends
        // the test.
        try {
            ProgramInside.system(() -> {
                service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                return null;
            });
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * The request's setters chain, so callers change the host or the password on the returned
     * request before creating the item.
     */
    private static CreateProxmoxDiscoveryItemRequest hostItem(String name, int port) {
        return new CreateProxmoxDiscoveryItemRequest().setName(name).setType(ProxmoxDiscoveryItem.TYPE.HOST).setHost("127.0.0.1")
                .setPort(port).setUsername("root@pam").setPassword("secret").setSshPort(22);
    }
}
