/*
 * Calls NutanixDiscoveryFacade's addTransporter and deployTransporter on a cluster that was
 * created and refreshed through the discovery service. Add is first tried while a marker file
 * named by TransporterServiceEmulator.OFFLINE_FILE sits in the emulator folder for the VM's
 * address, and it must throw. The file is then deleted in a finally block, and the same request
 * succeeds, giving a transporter at the VM's address in state OK. Deploy uses the first storage
 * container of the VM's cluster and the first network of the item, and the stored transporter host
 * records that container.
 */
package com.company.product.hypervisors.nutanix.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.facade.NutanixDiscoveryFacade;
import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The console's Nutanix transporter entries, called as the console calls them. An existing VM of a stand-in
 * cluster is added as a transporter once one answers at its address (refused while none does) and is discovered; a
 * transporter VM to deploy on the cluster's container and network is recorded for its deploying discovery.
 */
class NutanixTransporterConsoleTest {

    @Test
    void existingVmIsAddedOnceDetectedAndATransporterVmIsRecordedForDeployment() throws Exception {
        NutanixDiscoveryService service = ProgramInside.bean(NutanixDiscoveryService.class);
        NutanixDiscoveryFacade facade = ProgramInside.bean(NutanixDiscoveryFacade.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        NutanixDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateNutanixDiscoveryItemRequest()
                .setName("ntnx-tr").setHost("ntnx-tr.lab.local").setUsername("admin").setPassword("secret").setPort(9440)));
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            return null;
        });
        // Looked up by name alone, not scoped to the item created above.
        VirtualMachine vm = ProgramInside.system(() -> gr.getSingleByAttribute(VirtualMachine.class, null, "name", "ntnx-tr-db-vm"));
        AddNutanixTransporterRequest add = new AddNutanixTransporterRequest().setVmId(vm.getId()).setClusterId(vm.getCluster().getId())
                .setUsername("nutanix").setPassword("secret").setSshPort(22);
        add.setId(0L).setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6).setLocal(false)
                .setPreventModification(false).setFirewalled(false);

        // The marker's folder is derived from the VM's primary address, the same address the added
        // transporter is expected to get.
        Path offline = TransporterServiceEmulator.getTransporterEmulatorFolder(vm.getPrimaryIpAddress()).toPath()
                .resolve(TransporterServiceEmulator.OFFLINE_FILE);
        // The parent folders are created first because Files.writeString does not create missing
        // directories.
        Files.createDirectories(offline.getParent());
        Files.writeString(offline, "");
        try {
            // The refused add must throw; the third argument is only the failure message.
            assertThrows(Exception.class, () -> ProgramInside.system(() -> facade.addTransporter(add)), "no transporter answers at the VM");
        } finally {
            // Deleted in finally, so the marker never outlives this block, even when the assertion
            // fails.
            Files.delete(offline);
        }
        // The same request object is reused once the marker is gone; addTransporter returns an id,
        // which gr.get loads.
        TransporterHost added = ProgramInside.system(() -> gr.get(TransporterHost.class, facade.addTransporter(add)));
        assertEquals(vm.getPrimaryIpAddress(), added.getHost());
        assertEquals(Stateful.STATE.OK, added.getStateInfo().getState(), String.valueOf(added.getStateInfo().getAlert()));

        // getFirst takes whichever container the query returns first, and the deployment check at
        // the end compares against this one.
        StorageContainer container = ProgramInside.system(() -> gr.getMultipleByAttribute(StorageContainer.class, null,
                StorageContainer.COLUMN_CLUSTER, vm.getCluster()).getFirst());
        Network network = ProgramInside.system(() -> gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_DI,
                gr.get(NutanixDiscoveryItem.class, di.getId())).getFirst());
        // Deploy names a cluster, a container and a network instead of an existing VM, with the
        // same port settings as the add.
        DeployNutanixTransporterRequest deploy = new DeployNutanixTransporterRequest().setClusterId(vm.getCluster().getId())
                .setStorageContainerId(container.getId()).setNetworkId(network.getId());
        deploy.setName("ntnx-tr-transporter").setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                .setLocal(false).setPreventModification(false).setFirewalled(false);
        // deployTransporter also returns an id; the loaded host must be of NUTANIX type, and its
        // deployment info must point at the chosen container.
        TransporterHost deployed = ProgramInside.system(() -> gr.get(TransporterHost.class, facade.deployTransporter(deploy)));
        assertEquals(TransporterHost.TYPE.NUTANIX, deployed.getType());
        assertEquals(container.getId(), deployed.getNutanixDeploymentInfo().getStorageContainer().getId());
    }
}
