/*
 * Routes create, update, rollback, refresh and removal of NetApp discovery items to the injected
 * operation beans. The two refresh methods either run their operation on the calling thread or,
 * for an async request, queue a task that runs it and reports the outcome back to the request. In
 * async mode the caller's try block only covers the queuing, so a failing refresh reaches
 * request.failure and never the caller. Queued tasks get a localized name and run under the
 * account made by BasicAccountInfo.create().
 */
package com.company.product.hypervisors.netapp.discovery.core;

import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.UpdateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.netapp.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.netapp.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.netapp.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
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
 * refreshOrphanedDiscoveryItems wraps failures in NetAppDiscoveryServiceException. The
 * TARGET_CLASS proxy subclasses this class, so it must stay non-final.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NetAppDiscoveryService {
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

    public NetAppDiscoveryItem create(CreateNetAppDiscoveryItemRequest request) throws NetAppDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    public NetAppDiscoveryItem update(UpdateNetAppDiscoveryItemRequest request) throws NetAppDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    public void refresh(final RefreshDiscoveryItemRequest request) throws NetAppDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The closure catches every Throwable, so request.success() is reached only when
                // the refresh returns normally. A failure from the run, or from success() itself,
                // goes to request.failure instead of escaping the task.
                enqueue("netapp.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // On the synchronous path, any error from the run is wrapped by the outer catch
                // below.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    public void rollback(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws NetAppDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Uses its own task name key, so a queued full refresh can be told apart from a
                // single-item refresh.
                enqueue("netapp.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // RefreshAllDiscoveryItemsOperation tries every item and rethrows only the first
                // failure, which is then wrapped again here. An error on one item therefore still
                // lets the other items be refreshed first.
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    public void remove(NetAppDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Used by both async refresh paths. The key is resolved through Lang.get at queue time.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * The operation logs per-item errors through its alerter and skips items whose lock is held.
     * Only a failure to list the items in an intermediate status propagates from here.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NetAppDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

}
