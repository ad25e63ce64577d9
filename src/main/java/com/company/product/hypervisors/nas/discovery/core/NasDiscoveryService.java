/*
 * Entry point for NAS discovery requests. Create, update and rollback go to
 * ManageDiscoveryItemOperation, single and all-item refreshes go to their refresh operations, and
 * removal checks and removals go to RemoveDiscoveryItemOperation. A refresh whose request is async
 * is queued on TaskExecutorService and reports its outcome only through the request's success and
 * failure callbacks; otherwise it runs on the caller's thread and its failure reaches the caller.
 * The service keeps no state of its own beyond the injected operations.
 */
package com.company.product.hypervisors.nas.discovery.core;

import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Facade over the discovery operations. Every method except canRemove, remove and
 * refreshOrphanedDiscoveryItems wraps failures in NasDiscoveryServiceException. The
 * TARGET_CLASS proxy subclasses this class, so it must stay non-final.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NasDiscoveryService {
    /**
     * Runs the async refreshes; enqueue is its only user.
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

    /**
     * Catching Throwable turns even an Error from the operation into the checked service
     * exception, so callers handle one type.
     */
    public NasDiscoveryItem create(CreateNasDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    public NasDiscoveryItem update(UpdateNasDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * When the request is async, this returns as soon as the task is queued, before the refresh
     * has run.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The closure runs later on the executor; success() is called only after run
                // returns normally.
                enqueue("nas.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        // A failure inside the queued task goes to the request's failure callback
                        // and never reaches the caller or the outer catch.
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            // On the async path only a failure while queueing the task ends up here.
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Undoes an item through the same operation that created or updated it.
     */
    public void rollback(NasDiscoveryItem di) throws NasDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Same async and sync split as refresh; RefreshAllDiscoveryItemsOperation tries every item and
     * rethrows the first failure, which here becomes failure(t) or a wrapped exception.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws NasDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nas.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Not wrapped: HypervisorDiscoveryServiceException from the operation passes through
     * unchanged, as in remove.
     */
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    public void remove(NasDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * The task is named by the localized text of the key and runs with the account info that
     * BasicAccountInfo.create() builds.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Not wrapped here: the operation already wraps a failed lookup of items and only logs each
     * item's refresh failure, so one bad item does not end the loop.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NasDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

}
