/*
 * Runs inside the program through ProgramInside, adding proxy transporters whose behaviour comes
 * from files in the transporter emulator's folder for each host. Each proxy is then used by
 * refreshing a physical discovery item that names it. refresh creates that item, runs the refresh
 * as system with errors sent to the alert, reads back the stored alert and removes the item. read
 * wraps work in a GenericResolver read so stored state is loaded afresh. The first proxy is
 * checked for its out-of-date flag, the second for the 403 alert text.
 */
package com.company.product.services.multitenancy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Behind the licence check of PhysicalDiscoveryFacade.refresh: the refresh of a machine reached through a
 * direct-connect proxy discovers the proxy first (an outdated one is found outdated); a proxy whose discovery fails
 * (one still to be deployed on a host out of reach) fails the refresh with the proxy's own alert (error 403, naming
 * the proxy), not the machine's.
 */
class ProxyTransporterRefreshTest {

    @Test
    void aRefreshDiscoversItsProxyFirstAndAFailingProxyRaisesError403() throws Exception {
        ManagePhysicalTransporterOperation transporters = ProgramInside.bean(ManagePhysicalTransporterOperation.class);
        // Names built from System.nanoTime give each run its own host and its own emulator folder.
        String outdated = "proxy-" + System.nanoTime();
        // The VERSION_FILE is written for this host before the proxy is added.
        emulated(outdated, TransporterServiceEmulator.VERSION_FILE, "10.0.0.1");
        // The cast is needed because the last setter in the chain returns a broader request type.
        TransporterHost proxy = ProgramInside.system(() -> transporters.add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest()
                .setName(outdated).setHost(outdated).setPort(9446).setLocal(false).setLoadFactor(6)).getTransporterHost());
        refresh(proxy);
        // The flag is read from the stored host loaded by id, not from the object add returned.
        assertTrue(read(() -> ProgramInside.bean(GenericResolver.class).get(TransporterHost.class, proxy.getId()).getIsOutOfDate()));

        String offline = "proxy-" + System.nanoTime();
        emulated(offline, TransporterServiceEmulator.OFFLINE_FILE, "");
        // This proxy is made through deploy rather than add, with its request filled one setter at
        // a time.
        TransporterHost undeployed = ProgramInside.system(() -> {
            DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest();
            request.setName(offline);
            request.setHost(offline);
            request.setPort(9446);
            request.setLocal(false);
            return transporters.deploy(request).getTransporterHost();
        });
        String alert = refresh(undeployed);
        // The expected alert names the proxy by its vid and name, not the machine item whose name
        // ends in -pm.
        assertTrue(alert.contains("Error403: " + InventoryTypeService.toVid(undeployed) + ", " + offline), alert);
    }

    private static void emulated(String host, String file, String content) throws Exception {
        Path folder = TransporterServiceEmulator.getTransporterEmulatorFolder(host).toPath();
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(file), content);
    }

    /** Refreshes a new machine reached through the proxy, and returns its alert (null when none). */
    private static String refresh(TransporterHost proxy) throws Exception {
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        // The item's name and host are derived from the proxy's name, and setProxyTransporterVid
        // ties the machine to the proxy under test.
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName(proxy.getName() + "-pm").setType(PhysicalDiscoveryItem.TYPE.LINUX).setHost(proxy.getName() + "-pm.lab.local")
                .setSshPort(22).setUsername("root").setPassword("secret").setUseExistingAgent(true)
                .setProxyTransporterVid(InventoryTypeService.toVid(proxy))));
        // The refresh may throw when the proxy fails; the exception is dropped because the outcome
        // is taken from the stored alert.
        try {
            ProgramInside.system(() -> {
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
                return null;
            });
        } catch (Exception failed) {
            // the alert tells why
        }
        // String.valueOf turns an absent alert into the text "null".
        String alert = read(() -> String.valueOf(ProgramInside.bean(GenericResolver.class).get(PhysicalDiscoveryItem.class, di.getId())
                .getStateInfo().getAlert()));
        // removed again: the emulated agents' machine is one, and other tests add it under their own item
        ProgramInside.system(() -> {
            // Runs after the alert is read, whether the refresh threw or not.
            service.remove(di);
            return null;
        });
        return alert;
    }

    private static <T> T read(ProgramInside.Work<T> work) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The one-element array carries the result out of the lambda, which cannot assign a local
        // variable; the cast back to T is unchecked.
        Object[] result = new Object[1];
        gr.read(() -> result[0] = work.run());
        return (T) result[0];
    }
}
