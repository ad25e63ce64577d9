/*
 * Plugs Hyper-V hosts and VMs into the tenant discovery flow of its base class. processingNode
 * saves each assigned node as a tenant copy through saveLocal. saveLocal resolves the master's
 * parent outside the tenant run, then, inside runAsSystem for the tenant, updates or creates the
 * copy and hangs it under the tenant copy of that parent. For a host it then extends the tenant's
 * transporter set. Deletions go through deleteItem with deleteAssigned as the callback, which
 * removes a host's VM copies before the host itself. cleanTenantInventoryData gathers every vid in
 * the assigned trees and deletes the VM copies that findRemoves picks.
 */
package com.company.product.hypervisors.hyperv.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hyper-V's part in multitenancy: a stand-alone host assigned to a tenant is copied into the tenant
 * under the tenant's copy of its discovery item, with the VMs assigned with it, and the transporter
 * installed on the host is given to the tenant with it. A tenant copy points at its master item
 * through masterTenantVid.
 */
@Service
public class HypervHypervisorTenantDiscoveryIntegration extends AbstractHypervisorTenantDiscoveryIntegration {

    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    /**
     * These four hooks tell the base class which discovery item and VM classes, which hypervisor
     * type and which inventory view this integration serves.
     */
    @Override
    protected Class getDiscoverItemClass() {
        return HypervDiscoveryItem.class;
    }

    @Override
    protected Class getVirtualMachineClass() {
        return VirtualMachine.class;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    @Override
    protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
        return ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_HOSTS_CLUSTERS;
    }

    /**
     * Saves the tenant copy of a host (under the tenant's copy of its discovery item) or of a VM
     * (on the tenant's copy of its host); a host's transporter is then given to the tenant.
     */
    @Override
    protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
        // The node now holds the saved tenant copy instead of the master clone, so later steps
        // work on the tenant entity.
        node.setNode(saveLocal(node.getNode(), tenantUuid));
        if (node.getNode() instanceof HypervHost host) {
            // The master host's id comes from the copy's masterTenantVid; it is the key for the
            // transporter search.
            assignHostTransporterToTenant(InventoryTypeService.getIdFromVid(host.getMasterTenantVid()), tenantUuid);
        }
    }

    @Override
    protected void deleteNode(String vid, String tenantUuid) throws Exception {
        // The entity class is resolved from the vid's type info, and deleteAssigned decides, item
        // by item, whether each copy can go.
        deleteItem(vid, tenantUuid, InventoryTypeService.getTypeInfoFromVid(vid).getClazz(), this::deleteAssigned);
    }

    /**
     * Removes the tenant's copies of VMs whose master VM is no longer in the assigned trees.
     */
    @Override
    protected void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception {
        // Collects the vids of every node at every depth of the assigned trees.
        List<String> vids = new ArrayList<>();
        trees.forEach(tree -> collectVids(tree, vids));
        // Runs as system for the tenant and scans every VM. It keeps only copies, meaning those
        // with a masterTenantVid, whose host's discovery item has a master vid in the trees. VMs
        // on clustered hosts have no host discovery item and are skipped.
        List<VirtualMachine> copies = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        List<VirtualMachine> list = new ArrayList<>();
                        for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                            HypervDiscoveryItem di = vm.getHost().getDiscoveryItem();
                            if (vm.getMasterTenantVid() != null && di != null && vids.contains(di.getMasterTenantVid())) {
                                list.add(vm);
                            }
                        }
                        return (T) list;
                    }
                });
            }
        }.runAsSystem(tenantUuid);
        // Each VM that findRemoves returns is deleted by its master vid, through the same
        // deleteAssigned check used for single nodes.
        for (VirtualMachine vm : findRemoves(copies, vids)) {
            deleteItem(vm.getMasterTenantVid(), tenantUuid, VirtualMachine.class, this::deleteAssigned);
        }
    }

    /**
     * The tenant VM's values come from the master VM when it is saved (saveLocal).
     */
    @Override
    protected void scanForVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, String tenantUuid) throws Exception {
    }

    @Override
    protected com.company.product.services.hypervisor.interfaces.VirtualMachine updateVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, String tenantUuid) throws Exception {
        // The tenant VM's masterTenantVid locates the master. A missing master raises an error
        // naming the class, the tenant VM's vid and the master vid.
        String masterVid = ((VirtualMachine) virtualMachine).getMasterTenantVid();
        Identifiable master = readMaster(masterVid);
        if (master == null) {
            throw new HypervisorTenantDiscoveryIntegrationException(Lang.get("services.mt.no.data.error",
                    VirtualMachine.class.getSimpleName(), InventoryTypeService.toVid(virtualMachine), masterVid));
        }
        // A clone of the master goes through saveLocal, so the existing tenant copy takes the
        // master's values and is hung on the tenant copy of the master's host.
        return (VirtualMachine) saveLocal(((VirtualMachine) master).cloneInstance(masterVid), tenantUuid);
    }

    @Override
    protected void deleteVmMaster(com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        try {
            // Removes the master VM within a resolver write. Checked failures are rethrown
            // unchecked as IllegalStateException.
            gr.write(() -> gr.remove(new Identifiable[]{gr.reattach((VirtualMachine) vm)}));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A tenant's VMs on its assigned hosts are not copied back into the master.
     */
    @Override
    public <T> T createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception {
        throw new FeatureNotSupportedException();
    }

    /**
     * The stored node of a discovery item gets its stand-alone hosts as children, a host its VMs.
     */
    @Override
    protected void calculateUpdatingNode(Object item, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        // A discovery item and a host expand into their children; a VM is a leaf. Any other class
        // is rejected.
        if (item instanceof HypervDiscoveryItem || item instanceof HypervHost) {
            processRefreshing(children((Identifiable) item), node, ancestorExcludeVids);
        } else if (!(item instanceof VirtualMachine)) {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.clazz.not.supported");
        }
    }

    @Override
    protected void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException {
        // Only hosts and VMs can be added. A host node carries its VMs as children, while a VM
        // node gets null children.
        if (!(item instanceof HypervHost) && !(item instanceof VirtualMachine)) {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.clazz.not.supported");
        }
        children.add(createNode(InventoryTypeService.toVid(item), item instanceof HypervHost ? children(item) : null));
    }

    @Override
    protected AbstractEvent createEvent(DiscoveryItem item, Integer time) {
        // The same key serves as both item type and title. A null item gives a null name, and a
        // null time becomes 0.
        DiscoveryItemEventInfo info = new DiscoveryItemEventInfo()
                .setItemType(Lang.toKey("name.hyperv.di"))
                .setTitle(Lang.toKey("name.hyperv.di"))
                .setName(item != null ? item.getName() : null);
        return new DiscoveryItemUpdatedEvent(info, time != null ? time : 0, item, false);
    }

    private List<Identifiable> children(Identifiable item) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Identifiable parent = gr.reattach(item);
                    // A discovery item's children are its hosts with no cluster, that is, its
                    // stand-alone hosts. Any other parent is treated as a host whose children are
                    // its VMs.
                    return (T) (parent instanceof HypervDiscoveryItem
                            ? new ArrayList<Identifiable>(gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.COLUMN_DI, parent, "cluster", null))
                            : new ArrayList<Identifiable>(gr.getMultipleByAttribute(VirtualMachine.class, null, "host", parent)));
                }
            });
        } catch (Exception e) {
            throw new HypervisorTenantDiscoveryIntegrationException(e);
        }
    }

    private static void collectVids(TreeNodeDto tree, List<String> vids) {
        // Pre-order: the parent's vid is added before its children's vids.
        vids.add(tree.getVid());
        if (tree.getChildren() != null) {
            tree.getChildren().forEach(child -> collectVids(child, vids));
        }
    }

    /**
     * Removes one tenant copy (a host with its VMs) when nothing of the tenant uses it; returns
     * null when removed, else the item kept.
     */
    private Identifiable deleteAssigned(DeletedAssignedItem deleted) {
        Identifiable item = deleted.getItem();
        try {
            if (item instanceof HypervHost) {
                // A host's VM copies are deleted first, each through deleteAssigned. If any VM is
                // kept, the host stays too, and the first kept VM is logged as the reason.
                List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", item);
                List<Identifiable> kept = deleteList(vms, (CanAssignToTenant) item, deleted.getTenantUuid(), this::deleteAssigned);
                if (!kept.isEmpty()) {
                    logChildItemDeletedFailed((CanAssignToTenant) kept.get(0), (CanAssignToTenant) item, deleted.getTenantUuid());
                    return item;
                }
            }
            // The item is removed only when isVidReadyForDeleting allows it; otherwise it is
            // returned, which signals that it was kept.
            return isVidReadyForDeleting(item, deleted.getRemovingParent(), deleted.getTenantUuid())
                    ? removeLocalItem(item, deleted.getRemovingParent(), deleted.getTenantUuid())
                    : item;
        } catch (Throwable t) {
            // Any failure is logged, and the item counts as kept, so one bad item does not abort
            // the rest of the deletion.
            alerter.error(t);
            return item;
        }
    }

    /**
     * Gives the tenant the transporter installed on the master host, as the physical machines' part
     * gives a machine's transporter. The request names the tenant's transporters too, since the
     * transporters it does not name are taken from the tenant.
     */
    private void assignHostTransporterToTenant(Long masterHostId, String tenantUuid) throws Exception {
        // The tenant is looked up by its uuid.
        Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
        List<TransporterHostDto> transporters = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                // Starts from the tenant's current transporters and remembers their count, to
                // detect whether anything is added.
                List<TransporterHost> list = new ArrayList<>(gr.reattach(tenant).getTransporterHosts());
                int assigned = list.size();
                // Adds every transporter not yet in the list whose Hyper-V deployment info lists
                // the master host's id.
                for (TransporterHost th : gr.getAll(TransporterHost.class)) {
                    if (th.getHypervDeploymentInfo() != null && !list.contains(th)
                            && th.getHypervDeploymentInfo().getHypervHosts().stream().anyMatch(h -> masterHostId.equals(h.getId()))) {
                        list.add(th);
                    }
                }
                // Nothing added gives null, and the assignment is skipped. Otherwise the full list
                // is sent, e.g. 2 existing plus 1 match gives 3 DTOs.
                return (T) (list.size() == assigned ? null : list.stream().map(th -> new TransporterHostDto().setId(th.getId())
                        .setVid(InventoryTypeService.toVid(th)).setPublicIp(th.getPublicIp()).setPublicPort(th.getPublicPort())
                        .setType(DtoHelperService.convertTo(TransporterHostDto.TYPE.class, th.getType()))).toList());
            }
        });
        if (transporters == null) {
            return;
        }
        AssignTransportersResponse response = tenantTransporterDiscoverService.assignTransporters(new AssignTransporterTenantRequest()
                .setTenant(tenant).setTransporters(transporters).setUnassignedRepositoryIDs(Collections.emptyList()));
        // Transporters that failed to transfer are turned into events for the tenant rather than
        // failing the node.
        if (response.hasError()) {
            tenantTransporterDiscoverService.generateEventsForTransporterIssues(response.getTransporterUnassignedFailed(), tenant);
        }
    }

    private Identifiable readMaster(String masterVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                // The class and id are both parsed from the vid.
                return (T) gr.get(InventoryTypeService.getTypeInfoFromVid(masterVid).getClazz(), InventoryTypeService.getIdFromVid(masterVid));
            }
        });
    }

    /**
     * Saves the tenant copy of a master host or VM (the existing copy updated from clone, or the
     * clone itself) under the tenant's copy of the master's discovery item or host.
     */
    private Identifiable saveLocal(Identifiable clone, String tenantUuid) throws Exception {
        String masterVid = ((CanAssignToTenant) clone).getMasterTenantVid();
        Class clazz = InventoryTypeService.getTypeInfoFromVid(masterVid).getClazz();
        // The master's parent vid is read outside the tenant run: the discovery item for a host,
        // the host for a VM.
        String parentMasterVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Object master = gr.get(clazz, InventoryTypeService.getIdFromVid(masterVid));
                return (T) InventoryTypeService.toVid(master instanceof HypervHost host ? host.getDiscoveryItem() : ((VirtualMachine) master).getHost());
            }
        });
        return new RunAsClosure() {
            @Override
            public <T> T execute() {
                // Inside the tenant run, the existing copy is found by masterTenantVid. It is
                // either updated from the clone, or the clone itself becomes the copy.
                Object existing = gr.getSingleByAttribute(clazz, null, COLUMN_MASTER_TENANT_VID, masterVid);
                Identifiable item = existing != null ? ((CanAssignToTenant) existing).updateItem(clone) : clone;
                if (item instanceof HypervHost host) {
                    // The copy is re-parented onto the tenant's copy of the master's parent, again
                    // found by masterTenantVid.
                    host.setDiscoveryItem(gr.getSingleByAttribute(HypervDiscoveryItem.class, null, COLUMN_MASTER_TENANT_VID, parentMasterVid));
                } else {
                    ((VirtualMachine) item).setHost(gr.getSingleByAttribute(HypervHost.class, null, COLUMN_MASTER_TENANT_VID, parentMasterVid));
                }
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }
}
