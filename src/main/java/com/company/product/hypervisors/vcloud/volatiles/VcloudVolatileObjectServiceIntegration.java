/*
 * Removes leftover Cloud Director vApps and VMs that are tracked as volatile objects. The object's
 * type id picks vApp or VM, and any other type is rejected. The object id is parsed as the
 * database id of the stored item, which is destroyed through the vApp or VM service and then
 * removed from the inventory. A missing item only logs a warning, and any failure during removal
 * reaches the caller as VolatileObjectServiceException. isParentOf links a volatile object to the
 * item whose id it holds.
 */
package com.company.product.hypervisors.vcloud.volatiles;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Undoes what a Cloud Director job left behind: a vApp or VM that could not be removed (object id:
 * the inventory id of the stored vApp or VM).
 */
@Component
public class VcloudVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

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

    @Autowired
    private VappService vappService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        VcloudConstants.TYPE type = null;
        // Every constant is compared. A type id that matches none leaves type null, and the check
        // below rejects it like any type other than vApp or VM.
        for (VcloudConstants.TYPE candidate : VcloudConstants.TYPE.values()) {
            if (candidate.getValue().equals(vo.getObjectTypeId())) {
                type = candidate;
            }
        }
        if (type != VcloudConstants.TYPE.VCLOUD_VAPP && type != VcloudConstants.TYPE.VCLOUD_VM) {
            throw new VolatileObjectServiceException(Lang.get("vcloud.services.volatile.type.not.supported", vo.getObjectTypeId()));
        }
        try {
            if (type == VcloudConstants.TYPE.VCLOUD_VAPP) {
                // Long.valueOf runs inside the try, so a non-numeric object id such as "abc"
                // reaches the caller wrapped in VolatileObjectServiceException instead of escaping
                // as NumberFormatException.
                Vapp vapp = gr.get(Vapp.class, Long.valueOf(vo.getObjectId()));
                if (vapp == null) {
                    // An item that is already gone is not an error here: the warning is logged and
                    // remove returns normally.
                    alerter.l7warn("vcloud.services.volatile.no.object", vo.getObjectId());
                    return;
                }
                // Destroy runs first, while the stored vApp is still in the inventory. If destroy
                // throws, remove is skipped and the inventory entry stays.
                vappService.destroyVapp(vapp);
                vappService.remove(vapp, false);
            } else {
                VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));
                if (vm == null) {
                    alerter.l7warn("vcloud.services.volatile.no.object", vo.getObjectId());
                    return;
                }
                virtualMachineService.destroyVm(vm);
                virtualMachineService.remove(vm, false);
            }
        } catch (Throwable t) {
            // Catching Throwable means even errors from the services reach the caller as
            // VolatileObjectServiceException.
            throw new VolatileObjectServiceException(t);
        }
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // Compares the parent's id as text with the stored object id, so id 42 matches "42". A
        // parent without an id never matches.
        return parent != null && parent.getId() != null && parent.getId().toString().equals(vo.getObjectId());
    }
}
