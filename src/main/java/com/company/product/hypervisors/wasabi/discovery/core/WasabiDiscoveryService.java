/*
 * Service layer for discovery items, also reporting configuration counts through
 * ConfigurationInfoIntegration. Create, update and rollback pass straight to
 * ManageDiscoveryItemOperation and turn any Throwable into WasabiDiscoveryServiceException.
 * Removal checks, removal and orphan refresh delegate without wrapping. Refresh and refreshAll
 * either run inline or are queued on the TaskExecutorService; queued runs report their outcome
 * through the request's success and failure callbacks instead of throwing. The service counts as
 * configured once at least one discovery item is stored.
 */
package com.company.product.hypervisors.wasabi.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.wasabi.discovery.core.call.CreateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.UpdateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.dao.WasabiDiscoveryDao;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RemoveDiscoveryItemRegionCheckOperation;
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
 * With the TARGET_CLASS proxy mode, injection points such as the integration class receive a
 * class-based proxy of this service rather than the instance itself.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class WasabiDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private JobService jobService;

    @Autowired
    private RemoveDiscoveryItemRegionCheckOperation removeDiscoveryItemRegionCheckOperation;

    @Autowired
    private WasabiDiscoveryDao wasabiDiscoveryDao;

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // This is a self-call, so it does not pass through the proxy, and the count is read inside
        // this method's own read-only transaction.
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Catching Throwable means errors are wrapped too, so callers only ever see
     * WasabiDiscoveryServiceException from this method.
     */
    public WasabiDiscoveryItem create(CreateWasabiDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    public WasabiDiscoveryItem update(UpdateWasabiDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    /**
     * Delegates the rollback of the given item to the same manage operation, and wraps failures as
     * create does.
     */
    public void rollback(WasabiDiscoveryItem di) throws WasabiDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    /**
     * Exceptions from the operation's canRun propagate unwrapped, as the declared
     * HypervisorDiscoveryServiceException.
     */
    public OperationCheckResponse canRemove(WasabiDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * The region overload uses a separate check operation and calls its run rather than canRun.
     */
    public OperationCheckResponse canRemove(WasabiRegion wasabiRegion) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemRegionCheckOperation.run(wasabiRegion);
    }

    /**
     * No removal check is made here; canRemove is a separate call.
     */
    public void remove(WasabiDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Unlike create and update, exceptions here are not caught or wrapped.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws WasabiDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public void refresh(final RefreshDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The closure runs later on the executor, so its failures go to request.failure
                // and never reach the outer catch. The outer catch only covers the synchronous
                // branch and the queueing call. The factory argument is unused.
                enqueue("wasabi.services.inventory.task.discovery", (factory) -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t1) {
                        request.failure(t1);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same sync or async pattern as refresh, under a different task name key.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws WasabiDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("wasabi.services.inventory.task.discovery.all", (factory) -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t1) {
                        request.failure(t1);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    @Override
    public long getBackupCount() {
        try {
            // Checked exceptions are rethrown unchecked because this overridden method declares
            // none.
            return backupObjectService.getCountByHvType(CommonConstants.HvType.WASABI);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return wasabiDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        try {
            // Counts only replication jobs of this hypervisor type whose target vid is not empty.
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.WASABI);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lang.get turns the key into the task's display name. The account info is created on the
     * calling thread when the task is queued, not when it runs.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(
                Lang.get(taskNameKey),
                BasicAccountInfo.create(),
                closure
        );
    }
}
