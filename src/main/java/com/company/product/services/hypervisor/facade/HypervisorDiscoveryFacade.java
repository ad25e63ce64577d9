/*
 * Exposes discovery-item operations over the remoting API: checks before removing or editing an
 * item, removal, and refresh of one or all items. Every method except refreshAll first resolves
 * the vid through getDi, which checks the type, loads the item and rejects items flagged against
 * modification. It then delegates to HypervisorDiscoveryService and, under multitenancy, to
 * TenantInventoryDiscoverService. DtoHelperService turns check results into an
 * OperationCheckResponseDto. Any failure is wrapped in a HypervisorDiscoveryException, so that is
 * the only checked type callers see.
 */
package com.company.product.services.hypervisor.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.hypervisor.HypervisorDiscovery;
import com.company.product.api.services.hypervisor.HypervisorDiscoveryException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.ValidationUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(HypervisorDiscovery.class)
public class HypervisorDiscoveryFacade implements HypervisorDiscovery {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Asks the service which items block removal and which job owns the item, and returns both in
     * the DTO; a missing or flagged item fails in getDi before the service is called.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_DI")
    @Override
    public OperationCheckResponseDto canRemove(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            OperationCheckResponse response = hypervisorDiscoveryService.canRemove(di);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    /**
     * Only a master tenant may call this. The tenants that use the item come back as blocking
     * entries when multitenancy is enabled, the caller is the master tenant and the item's class
     * supports tenant assignment. Otherwise the list is empty. In both cases the owning job is
     * null.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_DI")
    @Override
    public OperationCheckResponseDto canEdit(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            if (di != null
                    && MultitenancyInfoService.isMultitenancyModeEnabled()
                    && MultitenancyInfoService.isMasterTenant()
                    && MultiTenantUtils.isDiscoveryItemSupportAssign(di.getClass())) {
                List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedDi(di);
                return dtoHelperService.create(tenants, null);
            }
            return dtoHelperService.create(Collections.emptyList(), null);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    /**
     * Runs in a read-only transaction and has the same shape as canRemove, but checks the
     * transporters that depend on the item.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_DI")
    @Transactional(readOnly = true)
    @Override
    public OperationCheckResponseDto canRemoveDependentTransporters(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            OperationCheckResponse response = hypervisorDiscoveryService.canRemoveDependentTransporters(di);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    /**
     * Removes the item. For an item with a master vid under multitenancy, it also removes the
     * item's references out of the current tenant, passing the transporters that were assigned
     * before the removal.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_DI")
    @Override
    public void remove(String vid, TRANSPORTER_REMOVE_ACTION transporterRemoveAction)
            throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            // Null when the item has no master vid; then no transporters are looked up and the
            // tenant cleanup below is skipped.
            String masterVid = MultiTenantUtils.getMasterVid(di);
            // remember transporters
            ListTransporterHostResponse assignedTransporters =
                    masterVid != null
                            ? hypervisorDiscoveryService.getAssignedTransporters(di)
                            : new ListTransporterHostResponse(Collections.emptyList());

            // Maps the action to the request's two flags: KEEP gives false, false; REMOVE_ALL
            // gives true, true; any other action gives true, false.
            hypervisorDiscoveryService.remove(
                    new RemoveDiscoveryItemRequest(
                            di,
                            transporterRemoveAction != TRANSPORTER_REMOVE_ACTION.KEEP,
                            transporterRemoveAction == TRANSPORTER_REMOVE_ACTION.REMOVE_ALL));
            // Reached only after the removal call returned without an exception; the current
            // tenant identifier and the master vid's hypervisor type go along with the master vid
            // and the remembered transporter vids.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && masterVid != null) {
                tenantInventoryDiscoverService.removeDiReferenceOut(
                        new RemoveDiOutOfLocalTenantRequest(
                                masterVid,
                                assignedTransporters.getAssignedTransporterVids(),
                                MultitenancyInfoService.getTenantIdentifier(),
                                InventoryTypeService.getTypeInfoFromVid(masterVid).getHvType()));
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Override
    public void refresh(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            // Items assigned from a master are refused with a localized message naming the item,
            // the current tenant and the master vid; the catch below wraps this exception again.
            if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                throw new HypervisorDiscoveryException(
                        Lang.get(
                                "services.mt.refresh.assigned.item.error",
                                InventoryTypeService.toVid(di),
                                MultitenancyInfoService.getTenantIdentifier(),
                                MultiTenantUtils.getMasterVid(di)));
            }
            // The refresh runs asynchronously and is skipped when the lock can't be taken; the
            // cast turns the chained setter's return type back into a RefreshRequest.
            RefreshRequest request =
                    (RefreshRequest) new RefreshRequest().setDiscoveryItem(di).setAsync(true).setSkipOnLockFail(true);

            hypervisorDiscoveryService.refresh(request);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Override
    public void refreshAll() throws HypervisorDiscoveryException {
        try {
            // Uses the same asynchronous, skip-on-lock-fail settings as refresh, but for all items
            // and with no per-item checks.
            RefreshAllRequest request = new RefreshAllRequest().setAsync(true).setSkipOnLockFail(true);
            hypervisorDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    /**
     * Resolves a vid to its discovery item. It rejects vids of non-discovery types, asserts that
     * the item exists, and, when checkPreventModification is set, rejects items flagged to prevent
     * modification. Every caller here passes true.
     */
    private DiscoveryItem getDi(String vid, boolean checkPreventModification) throws HypervisorDiscoveryException {
        try {
            if (!(InventoryTypeService.isDiscoveryItem(vid))) {
                throw new HypervisorDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            DiscoveryItem di = (DiscoveryItem) InventoryUtils.get(gr, vid);
            ValidationUtils.assertNotNull(di, "common.no.item");
            if (checkPreventModification && di.getPreventModification()) {
                throw new HypervisorDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new HypervisorDiscoveryException(e);
        }
    }
}
