/*
 * Spring service that fronts Backblaze discovery items by handing each call to one of four
 * injected operation beans. Create, update and rollback go to the manage operation, and any
 * Throwable they raise comes back wrapped in BackblazeDiscoveryServiceException. Refresh and
 * refresh-all either run inline or are queued on the task executor, in which case the request's
 * success and failure callbacks report the outcome. The same class also supplies integration
 * figures: the backup count, the count of discovery items not pending creation, and the replica
 * count. It also lists the buckets of one discovery item.
 */
package com.company.product.hypervisors.backblaze.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.backblaze.discovery.core.call.BackblazeDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeBucketServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.backblaze.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.backblaze.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.backblaze.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The target-class scoped proxy means callers receive a subclass-based proxy of this class rather
 * than an interface proxy.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackblazeDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    private GenericResolver              gr;

    @Autowired
    private TaskExecutorService          taskExecutorService;

    @Autowired
    private RefreshDiscoveryItemOperation    refreshDiscoveryItemOperation;

    @Autowired
    private ManageDiscoveryItemOperation     manageDiscoveryItemOperation;

    @Autowired
    private RemoveDiscoveryItemOperation    removeDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private BackupObjectService          backupObjectService;

    @Autowired
    private JobService                   jobService;

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // Configured means at least one item counts; for example, two items with one still pending
        // creation give a count of 1, so this returns true.
        return getDiscoveryItemCount() > 0;
    }

    public BackblazeDiscoveryItem create(BackblazeDiscoveryItemRequest request)
            throws BackblazeDiscoveryServiceException {
        try {
            // Catching Throwable turns every failure, including Errors and unchecked exceptions,
            // into the declared checked exception.
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    public BackblazeDiscoveryItem update(BackblazeDiscoveryItemRequest request)
            throws BackblazeDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    public void rollback(BackblazeDiscoveryItem di) throws BackblazeDiscoveryServiceException {
        try {
            // Hands the item back to the manage operation to undo its pending change; failures are
            // wrapped the same way as for create and update.
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws BackblazeDiscoveryServiceException {
        // Not wrapped: whatever the operation throws reaches the caller unchanged.
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public OperationCheckResponse canRemove(BackblazeDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // canRemove and remove pass the operation's HypervisorDiscoveryServiceException straight
        // through without wrapping.
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(BackblazeDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    public void refresh(final RefreshDiscoveryItemRequest request) throws BackblazeDiscoveryServiceException {
        try {
            // In the async case the outer try only sees failures from queuing; anything thrown
            // while the task runs goes to request.failure, and request.success is called only
            // after run returns normally. The inline branch calls neither callback, and its
            // failures are wrapped and thrown instead.
            if (request.isAsync()) {
                enqueue("backblaze.services.inventory.task.discovery", (factory) -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }

        } catch (final Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws BackblazeDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The same async and inline contract as refresh, but queued under a separate
                // task-name key.
                enqueue("backblaze.services.inventory.task.discovery.all", (factory) -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                this.refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (final Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    // *****************
    // * Integration Data
    // *****************

    @Override
    public long getBackupCount() {
        try {
            // Any checked exception from the count query is rethrown unchecked, so this method
            // declares none.
            return backupObjectService.getCountByHvType(CommonConstants.HvType.BACKBLAZE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        // Loads every discovery item and counts in memory, skipping those whose change status says
        // creation is still pending; with no items the result is 0.
        long count = 0;
        final List<BackblazeDiscoveryItem> allDi = gr.getAll(BackblazeDiscoveryItem.class);
        for (final BackblazeDiscoveryItem di : allDi) {
            if (!di.getStateInfo().getChangeStatus().createIsPending()) {
                ++count;
            }
        }

        return count;
    }

    @Override
    public long getReplicaCount() {
        try {
            // Counts only replication jobs for the Backblaze type that have a non-empty target
            // vid.
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(
                Job.TYPE.REPLICATION, CommonConstants.HvType.BACKBLAZE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // *****************
    // * Private
    // ******************

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task is queued under the localized text for the key, with account info built by
        // BasicAccountInfo.create() at queue time.
        taskExecutorService.queue(
            Lang.get(taskNameKey),
            BasicAccountInfo.create(),
            closure);
    }

    public List<BackblazeBucket> getByDiscovery(BackblazeDiscoveryItem di) throws BackblazeBucketServiceException {
        try {
            // Returns the buckets whose "discoveryItem" attribute equals the given item, in
            // Restriction.NAME_ASC_CI order; any failure is wrapped in
            // BackblazeBucketServiceException.
            return gr.getMultipleByAttribute(BackblazeBucket.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new BackblazeBucketServiceException(t);
        }
    }

}
