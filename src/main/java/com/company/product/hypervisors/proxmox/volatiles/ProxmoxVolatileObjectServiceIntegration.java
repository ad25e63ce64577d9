/*
 * Undoes leftovers of a Proxmox job through the generic volatile-object contract. remove turns the
 * object's type id into a ProxmoxConstants.TYPE, finds the parent VM by UUID inside a read with
 * its host loaded, and opens a ProxmoxService for that host. It then makes the single API call
 * that reverses that type of leftover. isParentOf matches VirtualMachine instances only, comparing
 * their UUID with the object's parent id. Failures other than VolatileObjectServiceException come
 * out wrapped in one.
 */
package com.company.product.hypervisors.proxmox.volatiles;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Undoes what a job left behind on a Proxmox VM (snapshot, lock, power state, frozen guest file
 * systems). The parent identifier of these objects is the VM UUID.
 */
@Component
public class ProxmoxVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

    /**
     * How the integration-specific part of an object is serialized.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        GENERIC
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        // getByValue gives null for an unknown type id, so an unsupported object is rejected
        // before any database read or API connection.
        ProxmoxConstants.TYPE type = ProxmoxConstants.TYPE.getByValue(vo.getObjectTypeId());
        if (type == null) {
            throw new VolatileObjectServiceException(Lang.get("proxmox.services.volatile.type.not.supported", vo.getObjectTypeId()));
        }
        try {
            // The lookup runs in its own read, and the host comes back already loaded, so it can
            // be used below once that read has ended.
            VirtualMachine vm = findVm(vo.getParentId());
            // A missing VM is not an error. remove finishes without throwing and only leaves a
            // warning naming the parent and object ids.
            if (vm == null) {
                // The VM is gone, and what was left on it with it.
                alerter.l7warn("proxmox.services.volatile.no.parent", vo.getParentId(), vo.getObjectId());
                return;
            }
            ProxmoxHost host = vm.getHost();
            // Built once from the host's API id and the numeric VM id as text. The unlock,
            // power-off and thaw calls share it.
            VirtualMachineRequest vmRequest = new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString());
            // try-with-resources closes the service after the one call, whether that call succeeds
            // or throws.
            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
                switch (type) {
                    // The object id is passed on as the snapshot to delete.
                    case PROXMOX_SNAPSHOT -> service.deleteSnapshot(host.getApiHostId(), vm.getVmId().toString(), vo.getObjectId());
                    case PROXMOX_VM_STATE_LOCKED -> service.unlockVm(vmRequest);
                    case PROXMOX_VM_STATE_POWERED_ON -> service.powerOffVm(vmRequest);
                    case PROXMOX_VM_STATE_FROZEN -> service.vmAgentThawFilesystems(vmRequest);
                    // Known TYPE values other than these four, such as other Proxmox inventory
                    // types, get the same "not supported" error as unknown ids.
                    default -> throw new VolatileObjectServiceException(
                            Lang.get("proxmox.services.volatile.type.not.supported", vo.getObjectTypeId()));
                }
            }
        } catch (VolatileObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // A VM with a null UUID never matches, even when the parent id is null too. A non-VM
        // parent is always false.
        return parent instanceof VirtualMachine vm && vm.getUuid() != null && vm.getUuid().equals(vo.getParentId());
    }

    /**
     * Gives the first VM whose uuid attribute equals the argument, or null when none does. If
     * several share the UUID, list order decides. The generic T is cast unchecked to the caller's
     * type.
     */
    private VirtualMachine findVm(final String uuid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", uuid);
                if (vms.isEmpty()) {
                    return null;
                }
                VirtualMachine vm = vms.get(0);
                // Loads the host while the read is still open, so remove can call getHost() on the
                // returned VM.
                gr.initialize(vm.getHost());
                return (T) vm;
            }
        });
    }
}
