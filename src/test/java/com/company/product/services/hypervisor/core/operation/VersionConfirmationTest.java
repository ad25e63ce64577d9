/*
 * Checks the confirm-to-proceed path for a vCenter and a Proxmox cluster that report versions
 * above the supported range. Each test sets the server's version, creates the discovery item and
 * refreshes it. The item is then flagged as waiting, its alarm event carries the item id as LParam
 * and no VMs are stored. After a confirmation, another refresh stores three VMs. reload(),
 * vcenterVms(), proxmoxVms() and latest() read stored state through GenericResolver, inside a
 * read.
 */
package com.company.product.services.hypervisor.core.operation;

import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxConfirmToProceedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareConfirmToProceedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.vmware.vim25.mo.VsphereInventory;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import standins.proxmox.ProxmoxStandInServer;

/**
 * A vCenter and a Proxmox VE server of a version above the supported range wait for
 * confirmation with their alarm and discover nothing; once confirmed they are refreshed, the Proxmox cluster with the
 * unsupported-version alarm, which is cleared when the server is back in range. (Cloud Director: VcloudRefreshTest.)
 */
class VersionConfirmationTest {

    @Test
    void vcenterAboveRangeWaitsForConfirmation() throws Exception {
        // The host name selects the VsphereInventory entry. Its version and API version are set to
        // 9.2.0 before the item is created.
        String host = "vc-version.lab.local";
        VsphereInventory.host(host).about.setVersion("9.2.0");
        VsphereInventory.host(host).about.setApiVersion("9.2.0.0");
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-version").setHost(host).setUsername("administrator@vsphere.local")
                .setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        // A reusable refresh that reloads the item on every run, so it always sends the stored
        // flags, including the confirmation saved below.
        ProgramInside.Work<Void> refresh = () -> ProgramInside.system(() -> {
            service.refresh(new com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest(reload(di)));
            return null;
        });
        refresh.run();
        // Above the range, the refresh flags the item and discovers nothing.
        assertTrue(reload(di).getConfirmToProceed());
        // The newest alarm of this type points at the item through its LParam.
        assertEquals(di.getId(), latest(VmwareConfirmToProceedAlarm.class).getLParam());
        assertEquals(0, vcenterVms(di));

        // as VmwareDiscoveryFacade.update does with a confirmation
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Saved as confirmed and no longer waiting, so the next refresh goes ahead.
        gr.write(() -> gr.save(gr.get(VmwareDiscoveryItem.class, di.getId()).setConfirmed(true).setConfirmToProceed(false)));
        refresh.run();
        // Three VMs are now stored under the item's VirtualCenter.
        assertEquals(3, vcenterVms(di));
    }

    @Test
    void proxmoxAboveRangeWaitsForConfirmationThenTracksItsVersion() throws Exception {
        // Binds port 0 so the operating system picks a free port, then closes the socket so the
        // server can take that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProxmoxStandInServer server = new ProxmoxStandInServer();
        // 10.0.1 is the above-range version for the first refreshes.
        server.setVersion("10.0.1");
        server.start(port);
        ProxmoxDiscoveryService service = ProgramInside.bean(ProxmoxDiscoveryService.class);
        ProxmoxDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateProxmoxDiscoveryItemRequest()
                .setName("pve-version").setType(ProxmoxDiscoveryItem.TYPE.CLUSTER).setHost("127.0.0.1").setPort(port)
                .setUsername("root@pam").setPassword("secret").setSshPort(22)));
        ProgramInside.Work<Void> refresh = () -> ProgramInside.system(() -> {
            service.refresh(
                    new com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest().setDiscoveryItem(reload(di)));
            return null;
        });
        // The finally block stops the server and removes the item even when an assertion fails.
        try {
            refresh.run();
            assertTrue(reload(di).getConfirmToProceed());
            assertEquals(di.getId(), latest(ProxmoxConfirmToProceedAlarm.class).getLParam());
            assertEquals(0, proxmoxVms(di));

            // Here the confirmation goes through the service's update, not a direct save.
            ProgramInside.system(() -> service.update(new UpdateProxmoxDiscoveryItemRequest().setDiscoveryItem(reload(di)).setConfirmed(true)));
            refresh.run();
            assertEquals(3, proxmoxVms(di));
            // Confirmed but still unsupported. The newest EventError321 names the item and is not
            // dismissed.
            Event unsupported = latest(EventError321.class);
            assertEquals(di.getId(), unsupported.getLParam());
            assertEquals(Boolean.FALSE, unsupported.getDismissed());

            // Back in range. The supplier returns null until the newest EventError321 is
            // dismissed, and waitFor, given the limit 30, must return TRUE.
            server.setVersion("8.2.4");
            refresh.run();
            assertEquals(Boolean.TRUE, waitFor(() -> latest(EventError321.class).getDismissed() ? true : null, 30));
        } finally {
            server.stop();
            ProgramInside.system(() -> {
                service.remove(reload(di));
                return null;
            });
        }
    }

    /**
     * Reads the stored copy of item by its class and id inside a read. The one-element array
     * carries the value out of the lambda.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Identifiable> T reload(T item) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Object[] stored = new Object[1];
        gr.read(() -> stored[0] = gr.get(item.getClass(), item.getId()));
        return (T) stored[0];
    }

    /**
     * Finds the item's VirtualCenter and counts the VMs linked to it. No VirtualCenter, as before
     * discovery, gives 0.
     */
    private static int vcenterVms(VmwareDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        int[] count = new int[1];
        gr.read(() -> {
            VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId()));
            count[0] = vc == null ? 0 : gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine.class, null, "virtualCenter", vc).size();
        });
        return count[0];
    }

    /**
     * Loads every stored Proxmox VM and counts those whose discovery item has this id.
     */
    private static long proxmoxVms(ProxmoxDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        long[] count = new long[1];
        gr.read(() -> count[0] = gr.getAll(com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine.class).stream()
                .filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())).count());
        return count[0];
    }

    /**
     * Newest event for the alarm class: sorted by id descending, limited to one, and matched on
     * the name EventService gives the class.
     */
    private static Event latest(Class<?> alarm) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        return ProgramInside.system(() -> {
            Event[] latest = new Event[1];
            gr.read(() -> latest[0] = gr.getSingleByAttribute(Event.class, Restriction.desc("id").max(1), "name", EventService.getName(alarm)));
            return latest[0];
        });
    }
}
