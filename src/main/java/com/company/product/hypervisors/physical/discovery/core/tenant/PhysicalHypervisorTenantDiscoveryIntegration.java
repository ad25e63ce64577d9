package com.company.product.hypervisors.physical.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The physical machines' part in multitenancy: a machine assigned to a tenant is copied into the
 * tenant under the tenant's copy of its discovery item, and its transporter is given to the tenant
 * with it. A tenant copy points at its master item through masterTenantVid.
 */
@Service
public class PhysicalHypervisorTenantDiscoveryIntegration extends AbstractHypervisorTenantDiscoveryIntegration {

    @Autowired
    private PhysicalTransporterTenantDiscoveryIntegration physicalTransporterTenantDiscoveryIntegration;

    @Override
    protected Class getDiscoverItemClass() {
        return PhysicalDiscoveryItem.class;
    }

    @Override
    protected Class getVirtualMachineClass() {
        return PhysicalMachine.class;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
        return ApiConstants.INVENTORY_VIEW_TYPE.PHYSICAL_MACHINES;
    }

    /**
     * Saves the tenant copy of a machine under the tenant's copy of its discovery item, then gives
     * the tenant the machine's transporter.
     */
    @Override
    protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
        PhysicalMachine saved = saveLocal((PhysicalMachine) node.getNode(), tenantUuid);
        node.setNode(saved);
        PhysicalMachine master = readMaster(saved.getMasterTenantVid());
        Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
        physicalTransporterTenantDiscoveryIntegration.assignPhysicalTransportersToTenant(tenant, master);
    }

    @Override
    protected void deleteNode(String vid, String tenantUuid) throws Exception {
        deleteItem(vid, tenantUuid, InventoryTypeService.getTypeInfoFromVid(vid).getClazz(), this::deleteAssigned);
    }

    /**
     * Removes one tenant copy when nothing of the tenant uses it; returns null when removed, else
     * the item kept.
     */
    private Identifiable deleteAssigned(DeletedAssignedItem deleted) {
        try {
            return isVidReadyForDeleting(deleted.getItem(), deleted.getRemovingParent(), deleted.getTenantUuid())
                    ? removeLocalItem(deleted.getItem(), deleted.getRemovingParent(), deleted.getTenantUuid())
                    : deleted.getItem();
        } catch (Throwable t) {
            alerter.error(t);
            return deleted.getItem();
        }
    }

    /**
     * A machine has its own discovery item, so an unassigned machine leaves the tenant with its
     * discovery item (see saveTrees).
     */
    @Override
    protected void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception {
    }

    /**
     * The tenant machine's values come from the master machine when it is saved (saveLocal).
     */
    @Override
    protected void scanForVm(VirtualMachine virtualMachine, String tenantUuid) throws Exception {
    }

    @Override
    protected VirtualMachine updateVm(VirtualMachine virtualMachine, String tenantUuid) throws Exception {
        String masterVid = ((PhysicalMachine) virtualMachine).getMasterTenantVid();
        PhysicalMachine master = readMaster(masterVid);
        if (master == null) {
            throw new HypervisorTenantDiscoveryIntegrationException(Lang.get("services.mt.no.data.error",
                    PhysicalMachine.class.getSimpleName(), InventoryTypeService.toVid(virtualMachine), masterVid));
        }
        return saveLocal((PhysicalMachine) master.cloneInstance(masterVid), tenantUuid);
    }

    @Override
    protected void deleteVmMaster(VirtualMachine vm) {
        try {
            gr.write(() -> gr.remove(new Identifiable[]{gr.reattach((PhysicalMachine) vm)}));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored node of a discovery item gets the item's machine as its child.
     */
    @Override
    protected void calculateUpdatingNode(Object item, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        if (item instanceof PhysicalDiscoveryItem di) {
            PhysicalMachine pm = gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", di);
            processRefreshing(pm == null ? List.of() : List.of(pm), node, ancestorExcludeVids);
        } else if (!(item instanceof PhysicalMachine)) {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.clazz.not.supported");
        }
    }

    @Override
    protected void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException {
        if (!(item instanceof PhysicalMachine)) {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.clazz.not.supported");
        }
        children.add(createNode(InventoryTypeService.toVid(item), null));
    }

    @Override
    protected AbstractEvent createEvent(DiscoveryItem item, Integer time) {
        DiscoveryItemEventInfo info = new DiscoveryItemEventInfo()
                .setItemType(Lang.toKey("name.physical.di"))
                .setTitle(Lang.toKey("name.physical.machine"))
                .setName(item != null ? item.getName() : null);
        return new DiscoveryItemUpdatedEvent(info, time != null ? time : 0, item, false);
    }

    /**
     * A tenant creates no physical machines on its assigned resources.
     */
    @Override
    public <T> T createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception {
        throw new FeatureNotSupportedException();
    }

    private PhysicalMachine readMaster(String masterVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.get(PhysicalMachine.class, InventoryTypeService.getIdFromVid(masterVid));
            }
        });
    }

    /**
     * Saves the tenant copy of a master machine (the existing copy updated from clone, or the clone
     * itself) under the tenant's copy of the master machine's discovery item.
     */
    private PhysicalMachine saveLocal(PhysicalMachine clone, String tenantUuid) throws Exception {
        String masterVid = clone.getMasterTenantVid();
        String masterDiVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) InventoryTypeService.toVid(gr.get(PhysicalMachine.class, InventoryTypeService.getIdFromVid(masterVid)).getDiscoveryItem());
            }
        });
        return new RunAsClosure() {
            @Override
            public <T> T execute() {
                PhysicalDiscoveryItem di = gr.getSingleByAttribute(PhysicalDiscoveryItem.class, null, COLUMN_MASTER_TENANT_VID, masterDiVid);
                PhysicalMachine existing = gr.getSingleByAttribute(PhysicalMachine.class, null, COLUMN_MASTER_TENANT_VID, masterVid);
                PhysicalMachine pm = existing != null ? (PhysicalMachine) existing.updateItem(clone) : clone;
                pm.setDiscoveryItem(di).setPhysicalMachineGroup(PhysicalUtils.getMachineGroup(di));
                return (T) gr.save(pm);
            }
        }.runAsSystem(tenantUuid);
    }
}
