/*
 * Mirrors backup repositories from the master inventory into tenant inventories and keeps those
 * copies in step. An assignment request is split into add and delete sets, and each set is widened
 * with the members of any federated repository. Deletions are removed from the tenant first;
 * additions the tenant does not yet hold are then cloned into it and given an asynchronous
 * discovery. Tenant-side work runs inside RunAsClosure.runAsSystem(tenantUuid), and tenant copies
 * are matched to master ones through their masterTenantVid. Repository update and rollback events,
 * and the end of attaching, push master state again into the owning tenant's copies.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryAttachingFinishEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRollbackUpdateEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdatedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.AssignToTenantAware;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoriesResponse;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoryTenantsRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements AssignToTenantAware so that removing a tenant clears repository links. Beyond the
 * injected collaborators it keeps no fields, and every working list is local to a call.
 */
@Service
public class TenantRepositoryDiscoverService implements AssignToTenantAware {

    /**
     * Single resolver for all loads and saves. Which inventory it reads depends on the context set
     * by the surrounding RunAsClosure: master rows outside a closure, tenant rows inside
     * runAsSystem(tenantUuid).
     */
    @Autowired 
    private GenericResolver gr;

        @Autowired
        private BackupService backupService;

        /**
         * Qualified logger for tenant discovery. The l7info, l7warn and l7error calls take message
         * keys with positional arguments, while error(t) records the throwable itself.
         */
        @Autowired
        @Qualifier("AlerterTenantDiscovery")
        private Alerter alerter;

        @Autowired
        private EventService eventService;

        @Autowired
        protected BackupRepositoryService repositoryService;

    @PostConstruct
    private void init() {
        // Registers the @EventListener methods below with the event service; without this call the
        // three repository events never reach syncToRelatedTenant. It runs after injection because
        // it needs eventService to be set.
        eventService.addListenersForInstance(this);
    }

    @Override
    public void removeReference(final Tenant tenant) throws GenericServiceException {
        // Remote tenants are skipped entirely, so their repositories keep their tenant reference.
        if(tenant.isRemoteTenant())
            return;
        
        try {
                        // Clears the tenant on every repository linked to it and saves them in one
                        // call. Any failure, including one from the lookup, is rethrown wrapped in
                        // GenericServiceException, so the caller sees a single exception type.
                        List<BackupRepository> backupRepositories = backupService.getRepositoriesByTenant(tenant) ;
                        backupRepositories.forEach(br -> br.setTenant(null));
                        gr.save(backupRepositories);
        } catch(Throwable t) {
            throw new GenericServiceException(t);
        }
    }

        /**
         * Applies one tenant's assignment request and returns the names that could not be added or
         * removed. Delete wins over add: a repository in both sets, directly or as a federated
         * member, is only removed. An unexpected throwable aborts the rest, is logged and is
         * rethrown as HypervisorDiscoveryServiceException. Per-repository failures inside the
         * helpers only land in the returned lists or the log.
         */
        public AssignRepositoriesResponse assignRepositories(AssignRepositoryTenantsRequest request) throws HypervisorDiscoveryServiceException {
                List<String> failedNewItems;
                List<String> failedUnassignedItems;

        try {
            // Reattached so that the tenant's uuid and vid are read from a managed instance.
            Tenant tenant = gr.reattach(request.getTenant());
                        List<BackupRepositoryDto> repositories = request.getRepositories();
            alerter.l7info("services.mt.assigned.repository.start", new Object[]{tenant.getUuid()});

            /* Handle Add */
                        List<BackupRepository> assignedItems = repositories.stream().filter(val -> BackupRepositoryDto.ACTION.ADD.equals(val.getAction()))
                                        .map(val -> gr.get(BackupRepository.class, val.getId()))
                                        .collect(Collectors.toList());
                         // The ids go into a mutable list so that members appended below are
                         // tracked too. A member shared by two federated repositories, or also
                         // listed on its own, is therefore added only once. Example: adding F
                         // (members M1, M2) together with M2 starts as [F, M2]. M1 is appended and
                         // M2 is skipped, which gives [F, M2, M1].
                         List<Long> assignedItemIds = assignedItems.stream().map(BackupRepository::getId).collect(Collectors.toList());
                        List<BackupRepository> assignedChildItems = new ArrayList<BackupRepository>();
                        for(BackupRepository assignItem : assignedItems) {
                                if(assignItem.isFederatedRepository()) {
                                List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(assignItem);
                                for(BackupRepository member : members) {
                                        if(! assignedItemIds.contains(member.getId())) {
                                        assignedChildItems.add(member);
                                        assignedItemIds.add(member.getId());
                                        }
                                }
                                }
                        }
                        // Members are appended after all the listed items, so the sort on the next
                        // line, not insertion, decides processing order.
                        assignedItems.addAll(assignedChildItems);
                        // Federated repositories go before plain ones, so that during copying each
                        // member's federated parent already exists in the tenant and can be found
                        // by its master vid.
                        sortOrderByFederatedRepositoryFirst(assignedItems);
            alerter.l7info("services.mt.repositories.list.assigned", new Object[]{InventoryTypeService.toVid(tenant), assignedItems.stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", "))});

            /* Handle Delete */
                        List<BackupRepository> deleteItems = repositories.stream().filter(val -> BackupRepositoryDto.ACTION.DELETE.equals(val.getAction()))
                                        .map(val -> gr.get(BackupRepository.class, val.getId()))
                                        .collect(Collectors.toList());
                        // Uses the same mechanism as the add set: the mutable id list deduplicates
                        // members that are pulled in through several federated repositories.
                        List<Long> deleteItemIds = deleteItems.stream().map(BackupRepository::getId).collect(Collectors.toList());
            List<BackupRepository> deleteChildItems = new ArrayList<BackupRepository>();
            for(BackupRepository deleteItem : deleteItems) {
                if(deleteItem.isFederatedRepository()) {
                List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(deleteItem);
                for(BackupRepository member : members) {
                    if(! deleteItemIds.contains(member.getId())) {
                                deleteChildItems.add(member);
                                deleteItemIds.add(member.getId());
                    }
                }
                }
            }
            deleteItems.addAll(deleteChildItems);
            // Delete wins: anything scheduled for removal, including members pulled in through a
            // federated repository, is dropped from the add set before that set is split into new
            // and existing items. Example: adding F (members M1, M2) and deleting M2 leaves F and
            // M1 to assign.
            assignedItems.removeIf(repo -> deleteItemIds.contains(repo.getId()));
            alerter.l7info("services.mt.repositories.list.assigned", new Object[]{InventoryTypeService.toVid(tenant), assignedItems.stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", "))});

            /* Handle Update */
            // get all old items and calculate equal items
                        List<BackupRepository> oldItems = gr.get(BackupRepository.class, getIds(tenant.getUuid()));
            alerter.l7info("services.mt.repositories.old.list.assigned", new Object[]{oldItems.stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", "))});
                        // Indexes the tenant's existing copies by master id. A duplicate id would
                        // make Collectors.toMap throw IllegalStateException, which the outer catch
                        // turns into HypervisorDiscoveryServiceException.
                        Map<Long, BackupRepository> collect = oldItems.stream().collect(Collectors.toMap(BackupRepository::getId, x -> x));
                        List<BackupRepository> updates = new ArrayList<>(assignedItems.size());
                        List<BackupRepository> newItems = new ArrayList<>(assignedItems.size());

                        // Splits the assigned items by whether the tenant already holds a copy.
                        // Those with a copy go to updates; those without one become newItems,
                        // which are copied and refreshed below.
                        if (CollectionUtils.isNotNullAndNotEmpty(assignedItems)) {
                                assignedItems.forEach(i -> {
                                        BackupRepository br = collect.get(i.getId());
                                        if (collect.containsKey(i.getId()))
                                                updates.add(br);
                                        else
                                                newItems.add(i);
                                });
                        }

                        // Deleting
                        failedUnassignedItems = handleUnassignedItems(deleteItems, tenant.getUuid());
                        // Runs after the removals. Only names refused because another tenant holds
                        // the repository come back here; copy failures inside
                        // copyMasterToLocalTenant are only logged.
                        failedNewItems = handleAssignedNewItems(newItems, tenant.getUuid());
                       
                        alerter.l7info("services.mt.assigned.repository.end", new Object[]{tenant.getUuid()});

                        // Refresh
                        List<String> refreshVids = new ArrayList<>();
                        // Only accepted new items are refreshed. Matching is by name, so two new
                        // repositories that share a name are both skipped if either one was
                        // refused.
                        for(BackupRepository brMaster : newItems) {
                                if(! failedNewItems.contains(brMaster.getName()))
                                        refreshVids.add(InventoryTypeService.toVid(brMaster));
                        }
                        // Refresh errors are logged inside refreshAfterAssigning and never reach
                        // this catch.
                        refreshAfterAssigning(refreshVids, tenant.getUuid());
        } catch(Throwable t) {
            alerter.l7error("services.mt.assigned.repository.error", new Object[] {});
            throw new HypervisorDiscoveryServiceException(t);
        }
        // Reached only when no throwable escaped, which is what guarantees that both lists are
        // assigned.
        return new AssignRepositoriesResponse().setFailedNewItems(failedNewItems).setFailedUnassignedItems(failedUnassignedItems);
    }

        /**
         * Sorts in place so that federated repositories come first. Callers rely on this order
         * when copying members and when removing.
         */
        private void sortOrderByFederatedRepositoryFirst(List<BackupRepository> repositories) {
                repositories.sort((br1, br2) -> {
                    int pointBr1 = br1.isFederatedRepository() ? 1 : 0;
                    int pointBr2 = br2.isFederatedRepository() ? 1 : 0;
                    // Returns -1 when only br1 is federated, 1 when only br2 is, and 0 otherwise.
                    // List.sort is stable, so the order inside each group is kept. Example: [P1,
                    // F1, P2, F2] becomes [F1, F2, P1, P2].
                    return pointBr2 - pointBr1;
                    });
        }


    /**
     * Pushes master state onto the tenant's existing copies. Clones are taken from the master
     * first, keyed by master vid, and then one system run in the tenant context applies each of
     * them. A failure on one repository is logged and the loop moves on, so this method throws
     * only if cloning or the closure itself fails. The finish message is logged even for an empty
     * list.
     */
    private void handleUpdateOldAssignedItems(List<BackupRepository> updates, String tenantUuid) throws Exception {
            if (CollectionUtils.isNotNullAndNotEmpty(updates)) {
                Map<String, BackupRepository> maps = new HashMap<>();
                for (BackupRepository br : updates) {
                    // Cloned before entering the tenant context, so master state, including its
                    // transporter host references, is read while the master context is still
                    // current.
                    BackupRepository cloneBr = cloneBackupRepositoryForUpdate(br);
                    maps.put(InventoryTypeService.toVid(br), cloneBr);
                }
                new RunAsClosure() {
                            @Override
                            public <T> T execute() {
                                // The keys are master vids, and each one is handled independently
                                // inside its own try.
                                Set<String> maserVids = maps.keySet();
                                    for(String masterVid : maserVids) {
                                            try {
                                                    BackupRepository masterBr = maps.get(masterVid);
                                                            if(masterBr == null) {
                                                                    alerter.l7warn("services.mt.updated.old.assigned.repository.found.no.master.entity", new Object[] {masterVid});
                                                                    continue;
                                                            }

                                    // Finds the tenant's copy through the vid of the master entity
                                    // it was cloned from.
                                    BackupRepository item = gr.getSingleByAttribute(BackupRepository.class, null, new Object[] {"masterTenantVid", masterVid});
                                    if(item == null) {
                                alerter.l7warn("services.mt.updated.old.assigned.repository.found.no.local.entity", new Object[] {masterBr.getName(), masterVid});
                                continue; 
                            }
                            
                            // Top-level fields are copied first. State, stats and maintenance are
                            // then updated in place on the local objects, and only when the local
                            // copy already has them, so a copy without stats stays without. The
                            // alert is cloned, which gives the tenant copy its own alert instance.
                            item.updateItem(masterBr);
                            if(item.getStateInfo() != null){
                                item.getStateInfo().updateItem(masterBr.getStateInfo());
                                if(masterBr.getStateInfo().getAlert() != null)
                                    item.getStateInfo().setAlert(masterBr.getStateInfo().getAlert().cloneInstance());
                            }
                            if(item.getStats() != null)
                                item.getStats().updateItem(masterBr.getStats());
                            if(item.getMaintenanceInfo() != null)
                                item.getMaintenanceInfo().updateItem(masterBr.getMaintenanceInfo());
                            
                        // Master transporter hosts are swapped for the tenant's own copies; a host
                        // the tenant does not have becomes null.
                        item.setTransporterHost(resolveLocalTransporter(masterBr.getTransporterHost()));
                        item.setTransporterHostDesired(resolveLocalTransporter(masterBr.getTransporterHostDesired()));
                            
                        // A member is pointed at the tenant copy of its federated parent, found
                        // from a vid built from the master parent id. If that copy is absent, the
                        // lookup gives null and the item fails in the catch below. Non-members
                        // have any federation link reset.
                        if(masterBr.isFederatedRepositoryMember()) {
                            BackupRepository tenantFederatedRepo = gr.getSingleByAttribute(BackupRepository.class, null, new Object[] {"masterTenantVid", InventoryTypeService.toVid(InventoryTypeService.getTypeInfo(BackupRepository.class), masterBr.getFederatedRepositoryId())});
                            item.setFederatedRepositoryId(tenantFederatedRepo.getId());
                        } else {
                            item.resetFederatedRepositoryMemberState();
                        }
                            
                            
                            // Saved in the tenant context, so only the tenant copy changes; the
                            // master entity is left as it was.
                            gr.save(item);    
                            
                            alerter.l7info("services.mt.updated.old.assigned.repository.successfully", new Object[] {item.getName(), masterVid});
                                    } catch(Throwable t)  {
                                         // Logs the name when the clone exists, then logs the
                                         // stack through error(t). The failure is not returned to
                                         // the caller.
                                         alerter.l7info("services.mt.updated.old.assigned.repository.failed", new Object[] {(maps.get(masterVid) != null ? maps.get(masterVid).getName() : null), masterVid, Utils.getDescription(t)});
                                         alerter.error(t);
                                    
                                    }
                                    
                                    }
                                return null;
                            }
                }.runAsSystem(tenantUuid);
            }
                
            alerter.l7info("services.mt.updated.old.assigned.repository.finish", new Object[] {tenantUuid});
            
    }
    
    /**
     * Returns the names of new items refused because another tenant already has them, and copies
     * the rest. Example: new [A, B], with B's id among the other-tenant ids, gives failed [B] and
     * copies only A. A copy failure for A itself is only logged, so A would not appear in the
     * result.
     */
    private List<String> handleAssignedNewItems(List<BackupRepository> newItems, String tenantUuid) throws Exception {
            List<String> failedItems = new ArrayList<String>(newItems.size());
            if (CollectionUtils.isNotNullAndNotEmpty(newItems)) {
                alerter.l7info("services.mt.assigned.new.repository.start", new Object[]{tenantUuid});
                List<BackupRepository> shortList = new ArrayList<BackupRepository>(newItems.size());
                // The tenant is reloaded by uuid to get the id needed for the ownership query.
                Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
                List<Long> ids = backupService.getOtherTenantAssignedRepositoryIds(tenant.getId());
                for(BackupRepository brMaster : newItems) {
                    if(ids.contains(brMaster.getId())) {
                        // Recorded by name, because the response reports names rather than ids.
                        failedItems.add(brMaster.getName());
                    } else {
                        shortList.add(brMaster);
                    }
                }
                copyMasterToLocalTenant(shortList, tenantUuid);

                alerter.l7info("services.mt.assigned.new.repository.finish", new Object[]{tenantUuid});
            }
            
        
            return failedItems;
    }
    
    
    /**
     * Removes the tenant copies of the given master repositories and returns the names of those
     * that could not go. Each removal is first checked with canRemove, is done synchronously
     * without destroying data, and is followed by clearing the tenant on the master copy. Refusals
     * and failures are both reported by name, and processing continues with the next repository.
     */
    private List<String> handleUnassignedItems(List<BackupRepository> unassignedItems, String tenantUuid) throws Exception {
            List<String> failedUnassignedItems = new ArrayList<String>();
            List<String> deletedItemList = unassignedItems.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
            alerter.l7info("services.mt.repositories.list.unassigned", new Object[]{tenantUuid, String.join(", ", deletedItemList)});
            // With nothing to remove, returns before switching context.
            if(CollectionUtils.isNullOrEmpty(deletedItemList))
                return failedUnassignedItems;
            
            new RunAsClosure() {
                    @Override
                        public <T> T execute() {
                                if(CollectionUtils.isNotNullAndNotEmpty(deletedItemList)) {
                        // Tenant copies are found by their masterTenantVid. Master repositories
                        // never copied into this tenant are therefore absent from deleteList and
                        // are not reported as failed.
                        Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, deletedItemList));
                                        List<BackupRepository> deleteList = gr.getList(BackupRepository.class, filter).getList();
                                        // Federated repositories are removed before their members.
                                        sortOrderByFederatedRepositoryFirst(deleteList);
                        
                        for(BackupRepository br : deleteList) {
                            try {
                                // Reattached in the current session; a copy that vanished since
                                // the query is skipped.
                                br = gr.reattach(br); 
                                if(br == null)
                                    continue;
                                OperationCheckResponse operationCheckResponse = backupService.canRemove(br);
                                            if(! operationCheckResponse.isCanProceed()) {
                                                    // A refusal from canRemove leaves the copy in place
                                                    // and is reported like a failure.
                                                    failedUnassignedItems.add(br.getName());
                                                    continue;
                                            }
                                        
                                            RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest().setBackupRepository(br).setDestroy(false);
                                            // Synchronous, so the removal has finished before the
                                            // master reference is cleared below.
                                            request.setAsync(false);
                                    
                                            alerter.l7info("services.mt.removed.old.assigned.repository.start", new Object[] {br.getName(), br.getMasterTenantVid()});
                                            backupService.remove(request);
                                    // The master id is parsed from the copy's masterTenantVid. If
                                    // clearing the reference throws, this repository counts as
                                    // failed even though its tenant copy is already removed.
                                    updateRepoReference(InventoryTypeService.getIdFromVid(br.getMasterTenantVid()), tenantUuid, false);
                                            alerter.l7info("services.mt.removed.old.assigned.repository.successfully", new Object[] {br.getName(), br.getMasterTenantVid()});
                                    
                                    
                            } catch (Throwable t) {
                                            // The copy's name and vid come from the reattached
                                            // instance when reattaching succeeded.
                                            alerter.l7info("services.mt.removed.old.assigned.repository.failed", new Object[] {br.getName(), br.getMasterTenantVid()});
                                    alerter.error(t);
                                    failedUnassignedItems.add(br.getName());  
                            }
                                
                        }

                    }
                        return null;
                    }
            }.runAsSystem(tenantUuid); 
            
            alerter.l7info("services.mt.removed.old.assigned.repository.finish", new Object[] {tenantUuid});
            return failedUnassignedItems;
        }
    
    /**
     * Returns the master ids of every repository copy the tenant holds, read in the tenant
     * context; copies without a masterTenantVid are ignored. assignRepositories feeds the result
     * to a master-side get.
     */
    private List<Long> getIds(String tenantUuid) throws Exception {
         List<Long> ids = (List<Long>) new RunAsClosure() {
                @Override
                public <T> T execute() {
                        // Loads all repositories in the tenant, so the cost grows with the
                        // tenant's inventory.
                        List<BackupRepository> all = gr.getAll(BackupRepository.class);
                        return (T) all.stream().filter(t -> t.getMasterTenantVid() != null)
                                                .map(t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid())).collect(Collectors.toList());
                }
        }.runAsSystem(tenantUuid);

        return ids;
    }
    
    /**
     * Sets or clears the tenant link on the repository with this id, running under
     * runAsSystem("0") rather than the tenant's context, unlike the other closures in this class.
     * A missing repository only produces a warning and is not an error.
     */
    private void updateRepoReference(Long id, String tenantUuid, boolean assigned) throws Exception {
            new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            BackupRepository backupRepository = gr.get(BackupRepository.class ,id);
                                        if(backupRepository == null) {
                                                alerter.l7warn("services.mt.repo.reference.no.master.entity", new Object[] {id, tenantUuid});
                                                return null;
                                        }
                                    
                        // The log key follows the direction of the change.
                        String key = assigned ? "services.mt.update.repo.reference" : "services.mt.removed.repo.reference";
                                if(assigned)
                                        backupRepository.setTenant(gr.getByUuid(Tenant.class, tenantUuid));
                                    else 
                                        backupRepository.setTenant(null);
                        
                                // Saved inside the same system run, so the caller sees the new
                                // link once this method returns.
                                gr.save(backupRepository);
                                alerter.l7info(key, new Object[] {backupRepository.getName(), InventoryTypeService.toVid(backupRepository), tenantUuid});
                    return null;
                }
        }.runAsSystem("0");
    }
    
    /**
     * Creates tenant copies of master repositories. Clones and transporter vids are gathered
     * before the context switch. Inside the tenant run, each copy gets the tenant's own
     * transporters and federated parent, is saved, and then the master copy is linked to the
     * tenant. Failures are logged per repository and neither stop the rest nor reach the caller.
     */
    private void copyMasterToLocalTenant(List<BackupRepository> backupRepositories, String tenantUuid) throws Exception {
            List<BackupRepository> backupRepositoriesList = new ArrayList<BackupRepository>(backupRepositories.size());
            Map<String, String> repoTransporterHost = new HashMap<String, String>();
            Map<String, String> repoTransporterHostDesired = new HashMap<String, String>();
                    for(BackupRepository brMaster : backupRepositories) {
                    BackupRepository backupRepository  = cloneBasicBackupRepository(brMaster);
                    // Transporter hosts are recorded as master vids, keyed by the master
                    // repository's vid, and resolved to tenant entities later. A null host leaves
                    // no entry, so no lookup happens for it.
                    if(brMaster.getTransporterHost() != null)
                        repoTransporterHost.put(InventoryTypeService.toVid(brMaster), InventoryTypeService.toVid(brMaster.getTransporterHost()));
                    if(brMaster.getTransporterHostDesired() != null)
                        repoTransporterHostDesired.put(InventoryTypeService.toVid(brMaster), InventoryTypeService.toVid(brMaster.getTransporterHostDesired()));
                    backupRepositoriesList.add(backupRepository);
            }

            new RunAsClosure() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public <T> T execute() {
                                for(BackupRepository br : backupRepositoriesList) {
                                        try {
                                            // The maps are read with the clone's masterTenantVid,
                                            // so they match only when that value equals the vid
                                            // they were keyed with, the same vid that was passed
                                            // to cloneInstance.
                                            String repoMasterVid = br.getMasterTenantVid();
                                if(repoTransporterHost.get(repoMasterVid) != null) {
                                    String tranMasterVid = repoTransporterHost.get(repoMasterVid);
                                    // A transporter the tenant lacks resolves to null and is set
                                    // as such.
                                    TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, new Object[] {"masterTenantVid", tranMasterVid});
                                    br.setTransporterHost(th);
                                }
                                    
                                if(repoTransporterHostDesired.get(repoMasterVid) != null) {
                                    String tranDesiredMasterVid = repoTransporterHostDesired.get(repoMasterVid);
                                    TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, new Object[] {"masterTenantVid", tranDesiredMasterVid});
                                    br.setTransporterHostDesired(th);
                                }
                                // Relies on the federated-first order: the parent's copy must
                                // already have been saved earlier in this loop, or the lookup
                                // returns null and this item fails in the catch.
                                if(br.isFederatedRepositoryMember()) {
                                    BackupRepository tenantFederatedRepo = gr.getSingleByAttribute(BackupRepository.class, null, new Object[] {"masterTenantVid", InventoryTypeService.toVid(InventoryTypeService.getTypeInfo(BackupRepository.class), br.getFederatedRepositoryId())});
                                    br.setFederatedRepositoryId(tenantFederatedRepo.getId());
                                } else {
                                    br.resetFederatedRepositoryMemberState();
                                }
                                    
                                
                                            gr.save(br);
                                            // The master link is set only after the tenant copy is
                                            // saved. If linking throws, the tenant copy stays
                                            // saved and the failure is only logged.
                                            updateRepoReference(InventoryTypeService.getIdFromVid(br.getMasterTenantVid()), tenantUuid, true);
                                            alerter.l7info("services.mt.assigned.new.repository.successfully", new Object[] {br.getName(), br.getMasterTenantVid() });
                                        } catch (Throwable t) {
                                            alerter.l7error("services.mt.assigned.new.repository.failed", new Object[] {br.getName(), br.getMasterTenantVid()});
                                            alerter.error(t);
                                        }
                                }
                                return null;
                }
        }.runAsSystem(tenantUuid); 

    }
    
    /**
     * Starts discovery on the tenant copies of the given master repositories. Requests are
     * asynchronous, skipped if the repository lock cannot be taken, and try a full discovery with
     * refresh as the fallback. Every error is logged and swallowed, so the assignment results are
     * not affected.
     */
    private void refreshAfterAssigning(List<String> masterVids, String tenantUuid) {
            if (CollectionUtils.isNullOrEmpty(masterVids))
                return;
            
            try {
                    new RunAsClosure() {
                            @Override
                            public <T> T execute() {
                                    Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, masterVids));
                                    List<BackupRepository> list = gr.getList(BackupRepository.class, filter).getList();
                                for(BackupRepository br : list) {
                                        try {
                                                // Each repository gets its own request inside its
                                                // own try, so one failed submission does not stop
                                                // the rest.
                                                DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest().setBr(br)
                                        .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL).setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
                                // Marked as user-initiated.
                                discoveryRequest.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
                                        backupService.discover(discoveryRequest);
                                    } catch(Throwable t)  {   
                                alerter.error(t);
                        }
                    }                               
                return null;
            }
        }.runAsSystem(tenantUuid);
            
            } catch(Throwable t) {
        alerter.error(t);
        }
    }
    
    /**
     * Basic clone plus the master's transporter host references, which
     * handleUpdateOldAssignedItems later maps to tenant hosts through resolveLocalTransporter.
     */
    private BackupRepository cloneBackupRepositoryForUpdate(BackupRepository  br) throws Exception {
            BackupRepository backupRepository  = cloneBasicBackupRepository(br);
            backupRepository.setTransporterHost(br.getTransporterHost());
            backupRepository.setTransporterHostDesired(br.getTransporterHostDesired());
            return backupRepository;
    }
    
    /**
     * Maps a master transporter to the tenant's copy by vid, so it must run inside the tenant
     * context to find it. A null host, or one with no id, gives null without any lookup.
     */
    private TransporterHost resolveLocalTransporter(TransporterHost masterTransporter) {
        if(masterTransporter == null || masterTransporter.getId() == null)
            return null;
        
        return gr.getSingleByAttribute(TransporterHost.class, null, new Object[] {"masterTenantVid", InventoryTypeService.toVid(masterTransporter)});
    }
    
    /**
     * Builds a detached copy of a repository inside a resolver read. The repository is reloaded by
     * id, so the copy reflects stored state rather than the argument. Stats, maintenance info,
     * state and its alert are each cloned separately rather than passed across.
     */
    private BackupRepository cloneBasicBackupRepository(BackupRepository br) throws Exception {
        return (BackupRepository) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository localBr = gr.get(BackupRepository.class, br.getId()); 
                BackupRepository backupRepository  = localBr.cloneInstance(InventoryTypeService.toVid(localBr));
                
                BackupRepositoryStats brStats = localBr.getStats();
                if(brStats != null) {
                    BackupRepositoryStats brs = brStats.cloneInstance();
                    backupRepository.setStats(brs);
                }
                BackupRepositoryMaintenanceInfo brMaintenanceInfo = localBr.getMaintenanceInfo();
                if(brMaintenanceInfo != null) {
                     // Maintenance info is cloned with a null argument, whereas the repository
                     // clone receives the vid.
                     BackupRepositoryMaintenanceInfo backupRepositoryMaintenanceInfo =  brMaintenanceInfo.cloneInstance(null);
                    backupRepository.setMaintenanceInfo(backupRepositoryMaintenanceInfo);
                }
                StateInfo si = localBr.getStateInfo();
                if(si != null){
                    StateInfo stateInfo = si.cloneInstance();
                    backupRepository.setStateInfo(stateInfo);
                    if(si.getAlert() != null)
                        stateInfo.setAlert(si.getAlert().cloneInstance());
                }
                return (T) backupRepository; 
            }
        });
    }
    
    /**
     * Each event handler runs the same sync, and errors are logged and swallowed so the publisher
     * never sees them. This event carries the repository itself; the other two carry only its id
     * in lParam, which is loaded first.
     */
    @EventListener
    private void onBackupRepositoryAttachingFinishEvent(final BackupRepositoryAttachingFinishEvent event) {
            try {
                syncToRelatedTenant(event.getBr());  
            }catch(Throwable t) {
                alerter.error(t);
            }
    }
    
    @EventListener
    private void onBackupRepositoryUpdatedEvent(final BackupRepositoryUpdatedEvent event) {
            try {
                // Loaded by the id in lParam from the master side before syncing.
                BackupRepository br = gr.get(BackupRepository.class, event.getLParam());
                syncToRelatedTenant(br);    
            } catch(Throwable t) {
                alerter.error(t);
            }
    }
    
    @EventListener
    private void onBackupRepositoryRollbackUpdateEvent(final BackupRepositoryRollbackUpdateEvent event) {
            try {
                // Same path as the update event, so a rollback pushes the restored master state to
                // the tenant copy.
                BackupRepository br = gr.get(BackupRepository.class, event.getLParam());
                syncToRelatedTenant(br);    
            } catch(Throwable t) {
                alerter.error(t);
            }
    }
    
    /**
     * Pushes a master repository to the tenant it is assigned to, and does nothing when it has no
     * tenant or multitenancy mode is off. For a federated repository, the tenant's current members
     * are compared with the master's: members in both are updated, master-only ones are copied and
     * refreshed, and tenant-only ones are removed. The repository and its shared members are then
     * updated, and any throwable is wrapped in HypervisorDiscoveryServiceException.
     */
    public void syncToRelatedTenant(BackupRepository br) throws HypervisorDiscoveryServiceException {
            try {
                BackupRepository localBr = gr.reattach(br);
                if(localBr.getTenant() == null || !MultitenancyInfoService.isMultitenancyModeEnabled())
                    return;
                
                List<BackupRepository> updatedRepositories = new ArrayList<>();
                Tenant tenant = gr.reattach(localBr.getTenant()); 
                updatedRepositories.add(localBr);
                
                if(localBr.isFederatedRepository()) {
                // Members are read on the master side, using the argument rather than the
                // reattached instance.
                List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(br);
                List<BackupRepository> newItems = new ArrayList<>(); 
                List<BackupRepository> removedItems = new ArrayList<>();
                // Reads the master vids of the tenant copy's members in a new transaction inside
                // the tenant context. The list is consumed below, with each matched vid removed
                // from it.
                List<String> tenantMemberVidList = new RunAsClosure(){
                     @SuppressWarnings("unchecked")
                     @Override
                     public <T> T execute() throws Exception {
                     return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure(){
                        @SuppressWarnings("unchecked")
                        @Override
                        public <T> T execute() throws BackupServiceException {
                        BackupRepository localTenantBr = gr.getSingleByAttribute(BackupRepository.class, null, new Object[] {"masterTenantVid",InventoryTypeService.toVid(localBr)});
                                return (T) backupService.getAllFederatedRepositoryMember(localTenantBr).stream().map(BackupRepository::getMasterTenantVid).collect(Collectors.toList());  
                    }
                    });
                     }
                    } .runAsSystem(tenant.getUuid());
                
                // Example: master members A and B, with tenant members carrying the vids of B and
                // C. B is updated and removed from the list, A becomes new, and C is left over for
                // removal.
                members.forEach(member -> {
                    String brVid = InventoryTypeService.toVid(member);
                    if(tenantMemberVidList.contains(brVid)) {
                    updatedRepositories.add(member);
                    tenantMemberVidList.remove(brVid);
                    } else {
                    newItems.add(member);   
                    }
                });
                tenantMemberVidList.forEach(vid -> {
                    // Leftover vids name master repositories by id. They are loaded from the
                    // master and passed on, because handleUnassignedItems works from master vids.
                    BackupRepository unassignedBr = gr.get(BackupRepository.class, InventoryTypeService.<BackupRepository>fromVid(vid).getTwo());
                    removedItems.add(unassignedBr);
                });
                if(!newItems.isEmpty()) {
                     // Same path as a fresh assignment, including the check against other tenants.
                     List<String> failedNewItems =  handleAssignedNewItems(newItems, tenant.getUuid());
                     List<String> refreshVidList = new ArrayList<String>();
                     for(BackupRepository newItem : newItems) {
                         if(! failedNewItems.contains(newItem.getName()))
                             refreshVidList.add(InventoryTypeService.toVid(newItem));
                     }
                   refreshAfterAssigning(refreshVidList, tenant.getUuid());
                }
                // The return value is ignored, so failed removals here are only logged.
                if(!removedItems.isEmpty())
                    handleUnassignedItems(removedItems, tenant.getUuid());
                }
                // Runs last, also for non-federated repositories, where the list holds only the
                // repository itself. Per-repository failures are logged inside and not rethrown.
                handleUpdateOldAssignedItems(updatedRepositories,tenant.getUuid()); 
            } catch(Throwable t) {
                throw new HypervisorDiscoveryServiceException(t);
            }
    }

    /**
     * Checks, before a master update, that the tenant owning the repository has a copy of the
     * repository's desired transporter host, and throws HypervisorDiscoveryServiceException with a
     * localized message if it does not. Skipped when multitenancy is off or the repository has no
     * tenant.
     */
    public void validateOnUpdateAtMtSide(BackupRepository masterBr) throws Exception {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || masterBr.getTenant() == null)
            return;

        Tenant tenant = gr.reattach(masterBr.getTenant());    
        // The vid is computed on the master side so it can be matched against masterTenantVid in
        // the tenant.
        String transporterVid = InventoryTypeService.toVid(masterBr.getTransporterHostDesired());
        boolean valid = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // in a transaction of its own, on the tenant's database (the caller's session is the master's)
                return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <R> R execute() {
                        // Only existence matters: any transporter carrying that master vid makes
                        // the check pass.
                        TransporterHost tranLocal = gr.getSingleByAttribute(TransporterHost.class, null, new Object[] {"masterTenantVid", transporterVid});
                        boolean localValid = tranLocal != null;
                        return (R) Boolean.valueOf(localValid);
                    }
                });
            }
        }.runAsSystem(tenant.getUuid());
        // Throwing here stops the caller's update; this method has written nothing.
        if(!valid) {
            String invalidMessage = Lang.get("services.mt.updated.assigned.repository.invalid", new Object[] {tenant.getUuid()});
            throw new HypervisorDiscoveryServiceException(invalidMessage);
        }
    }
}
