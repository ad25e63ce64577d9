/*
 * Spring service, proxied by target class, that forwards each discovery call to its operation bean
 * and adds the asynchronous path. When a request asks for async, the refresh is queued on
 * TaskExecutorService under a localized task name and reports only through the request's success
 * and failure callbacks. Otherwise it runs on the caller's thread. As a
 * ConfigurationInfoIntegration it also reports three counts: discovery items that are no longer
 * create-pending, backups of the S3_COMPATIBLE type, and S3_COMPATIBLE replication jobs with a
 * non-empty target VID.
 */
package com.company.product.hypervisors.s3compatible.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade over the S3-compatible discovery operations. Create, update, rollback and refresh wrap
 * any failure in S3CompatibleDiscoveryServiceException; the removal calls let theirs through.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class S3CompatibleDiscoveryService implements ConfigurationInfoIntegration {

    /**
     * Used only for the item count.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Runs queued asynchronous refreshes. See enqueue.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;

    /**
     * Any Throwable, unchecked ones and Errors included, is wrapped with the original as its
     * cause.
     */
    public S3CompatibleDiscoveryItem create(CreateDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * request.discoveryItem names the item to edit.
     */
    public S3CompatibleDiscoveryItem update(CreateDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Delegated whole: the operation decides between removing the item and restoring its last
     * applied values.
     */
    public void rollback(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Gives the operation's check result unchanged, without wrapping.
     */
    public OperationCheckResponse canRemove(S3CompatibleDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(S3CompatibleDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Not wrapped here. The operation already declares S3CompatibleDiscoveryServiceException.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws S3CompatibleDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Asynchronous requests are queued and report through their callbacks; synchronous ones fail
     * with the wrapped cause.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            // The async branch only queues and returns at once. The outer catch can therefore see
            // only a failure to queue, never a failure of the refresh itself.
            if (request.isAsync()) {
                enqueue("s3compatible.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        // success runs only when run returns normally. Otherwise failure gets the
                        // Throwable, and nothing is rethrown out of the task.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // On the synchronous path the request callbacks are not called. The caller learns
                // of a failure only through the wrapped exception.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Same pattern as refresh. refreshAll goes through every item, so one queued task
                // covers them all.
                enqueue("s3compatible.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // The operation itself rethrows the first item failure after trying every item,
                // and the catch below wraps it again.
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        // Loads every item and counts those whose change status is not create-pending. For
        // example, three items with one never refreshed give 2. Each item must have state info.
        return gr.getAll(S3CompatibleDiscoveryItem.class).stream()
                .filter(di -> !di.getStateInfo().getChangeStatus().createIsPending())
                .count();
    }

    @Override
    public long getBackupCount() {
        try {
            // This method declares no checked exceptions, so a failure of the count query comes
            // out as a RuntimeException with the cause kept.
            return backupObjectService.getCountByHvType(CommonConstants.HvType.S3_COMPATIBLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getReplicaCount() {
        try {
            // Counts replication jobs of the S3_COMPATIBLE type whose target VID is not empty.
            // Failures are converted the same way as in getBackupCount.
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.S3_COMPATIBLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The task name is localized when the task is queued, and the task gets the account info from
     * BasicAccountInfo.create().
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
