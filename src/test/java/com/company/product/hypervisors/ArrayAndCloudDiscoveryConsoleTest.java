/*
 * Checks four discovery kinds both through the console and from inside the program. Through
 * RunningProgram.shared(), each action's create, rollback and update answer with an
 * AccessDeniedException, and the list call still answers without any item carrying the test's name
 * prefix. Inside the program, under the system context, one item of each kind is created through
 * its discovery service. Each facade's list and single-item lookup are then read, and the results
 * are compared with the created items by name and vid.
 */
package com.company.product.hypervisors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.hpe3par.discovery.core.Hpe3ParDiscoveryService;
import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.facade.Hpe3ParDiscoveryFacade;
import com.company.product.hypervisors.netapp.discovery.core.NetAppDiscoveryService;
import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.facade.NetAppDiscoveryFacade;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.facade.ProxmoxDiscoveryFacade;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.facade.VcloudDiscoveryFacade;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The console actions of array and cloud discovery: without a licence, adding, editing or rolling back a Proxmox VE
 * cluster, a Cloud Director, an HPE 3PAR array or a NetApp cluster stops at the licence check and leaves nothing
 * behind, while their lists answer. Behind the check (items added through the discovery services, as the add would),
 * the actions list each item and show it by its id.
 */
class ArrayAndCloudDiscoveryConsoleTest {

    /**
     * Console action names in the same order as the items, lists and lookups of the second test,
     * so ACTIONS[i] labels the failure messages for item i.
     */
    private static final String[] ACTIONS = {"ProxmoxDiscovery", "VcloudDiscovery", "Hpe3ParDiscovery", "NetAppDiscovery"};

    @Test
    void addEditAndRollbackStopAtTheLicenceCheck() throws Exception {
        // A program shared across tests; each call sends an action, a method and a JSON argument
        // and returns the answer as text.
        RunningProgram p = RunningProgram.shared();
        // The same body serves create and update; its name prefix acc26- is what the list check
        // looks for.
        String item = "{\"name\":\"acc26-di\",\"host\":\"127.0.0.1\",\"port\":8006,\"username\":\"root\",\"password\":\"p\"}";
        for (String action : ACTIONS) {
            // A denial shows as a where field naming AccessDeniedException in the answer text; the
            // action name is the failure message.
            assertTrue(p.rpc(action, "create", item).contains("\"where\":\"AccessDeniedException\""), action);
            // Rollback takes a JSON string id; only the denial is checked, so the value is
            // arbitrary.
            assertTrue(p.rpc(action, "rollback", "\"x\"").contains("\"where\":\"AccessDeniedException\""), action);
            assertTrue(p.rpc(action, "update", item).contains("\"where\":\"AccessDeniedException\""), action);
            String list = p.rpc(action, "getDiscoveryItems");
            // The list answer is an ordinary rpc answer and holds no acc26- item, so none of the
            // denied calls stored anything.
            assertTrue(list.contains("\"type\":\"rpc\"") && !list.contains("acc26-"), action + ": " + list);
        }
    }

    @Test
    void actionsListAndShowTheItemsBehindTheCheck() throws Exception {
        // nanoTime in the name keeps items from repeated runs against the same program apart.
        String name = "di26-" + System.nanoTime();
        // ProgramInside.system runs the creation under the system context, past the console's
        // licence check; the array keeps the order of ACTIONS.
        DiscoveryItem[] items = ProgramInside.system(() -> new DiscoveryItem[] {
                ProgramInside.bean(ProxmoxDiscoveryService.class).create(new CreateProxmoxDiscoveryItemRequest().setName(name + "-pve")
                        .setType(ProxmoxDiscoveryItem.TYPE.HOST).setHost("127.0.0.1").setPort(1).setUsername("root@pam").setPassword("p")),
                ProgramInside.bean(VcloudDiscoveryService.class).create(new CreateVcloudDiscoveryItemRequest().setName(name + "-vcd")
                        .setHost("127.0.0.1").setPort(1).setUsername("administrator@System").setPassword("p")),
                ProgramInside.bean(Hpe3ParDiscoveryService.class).create(new CreateHpe3ParDiscoveryItemRequest().setName(name + "-3par")
                        .setHost("127.0.0.1").setPort(1).setUsername("3paradm").setPassword("p").setDeviceType(Hpe3ParDiscoveryItem.TYPE.HPE3PAR)),
                ProgramInside.bean(NetAppDiscoveryService.class).create(new CreateNetAppDiscoveryItemRequest().setName(name + "-netapp")
                        .setHost("127.0.0.1").setPort(1).setUsername("admin").setPassword("p").setProtocolType(NetAppDiscoveryItem.PROTOCOL_TYPE.HTTP))});
        // Reads each facade's full list, in ACTIONS order.
        List<List<DiscoveryItemDto>> lists = ProgramInside.system(() -> List.of(ProgramInside.bean(ProxmoxDiscoveryFacade.class).getDiscoveryItems(),
                ProgramInside.bean(VcloudDiscoveryFacade.class).getDiscoveryItems(), ProgramInside.bean(Hpe3ParDiscoveryFacade.class).getDiscoveryItems(),
                ProgramInside.bean(NetAppDiscoveryFacade.class).getDiscoveryItems()));
        // Looks up each created item through its own facade by its numeric id.
        List<DiscoveryItemDto> shown = ProgramInside.system(() -> List.of(ProgramInside.bean(ProxmoxDiscoveryFacade.class).getDiscoveryItem(items[0].getId()),
                ProgramInside.bean(VcloudDiscoveryFacade.class).getDiscoveryItem(items[1].getId()),
                ProgramInside.bean(Hpe3ParDiscoveryFacade.class).getDiscoveryItem(items[2].getId()),
                ProgramInside.bean(NetAppDiscoveryFacade.class).getDiscoveryItem(items[3].getId())));
        for (int i = 0; i < items.length; i++) {
            DiscoveryItemDto byId = shown.get(i);
            assertEquals(items[i].getName(), byId.getName(), ACTIONS[i]);
            // The vid ends with the item's id, and the item is not marked as protected from
            // changes.
            assertTrue(byId.getVid().endsWith(String.valueOf(items[i].getId())) && !byId.isPreventModification(), byId.getVid());
            // The same vid and name appear in that kind's list.
            assertTrue(lists.get(i).stream().anyMatch(dto -> byId.getVid().equals(dto.getVid()) && byId.getName().equals(dto.getName())), ACTIONS[i]);
        }
    }
}
