/*
 * Routes Azure discovery-item work to the matching operation beans. Create, update and rollback go
 * to ManageDiscoveryItemOperation, single and full refreshes go to their refresh operations, and
 * removal checks and removal go to RemoveDiscoveryItemOperation. A refresh runs on the caller's
 * thread, or, when the request is async, is queued on TaskExecutorService and reports back through
 * the request's success or failure callbacks. Create, update, both refreshes and rollback wrap any
 * Throwable in AzureDiscoveryServiceException; the orphan refresh and the removal calls let their
 * exceptions through as thrown. Configuration status comes from the DAO's count of stored
 * discovery items.
 */
package com.company.product.hypervisors.azure.discovery.core;

import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.dao.AzureDiscoveryDao;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.azure.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AzureDiscoveryService implements ConfigurationInfoIntegration {
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private AzureDiscoveryDao azureDiscoveryDao;

    /**
     * Queues the closure under a localized task name. The account info is built when the task is
     * queued, not when it runs.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(
                Lang.get(taskNameKey),
                BasicAccountInfo.create(),
                closure
        );
    }

    /**
     * Any failure from the operation, checked or unchecked, reaches the caller as
     * AzureDiscoveryServiceException, with the original as its cause.
     */
    public AzureDiscoveryItem create(CreateAzureDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    public AzureDiscoveryItem update(UpdateAzureDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * In async mode the outer try only guards the queueing. Errors from the queued run never reach
     * this caller; they go to request.failure, and success() is called only after run returns
     * normally. In sync mode neither callback is called here, and a failure surfaces as the
     * wrapped exception.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "azure.services.inventory.task.discovery",
                        taskCreateFactory -> {
                            try {
                                refreshDiscoveryItemOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Same sync/async split as refresh, applied to the operation that refreshes all discovery
     * items.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws AzureDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "aws.services.inventory.task.discovery.all",
                        taskCreateFactory -> {
                            try {
                                refreshAllDiscoveryItemsOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Not wrapped; whatever the operation throws reaches the caller unchanged.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AzureDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Delegates directly, and HypervisorDiscoveryServiceException passes through without wrapping;
     * remove below behaves the same.
     */
    public OperationCheckResponse canRemove(AzureDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(AzureDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Delegates undoing the item's setup to the manage operation, wrapping any failure like create
     * and update do.
     */
    public void rollback(AzureDiscoveryItem di) throws AzureDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Reports configured as soon as at least one discovery item is stored; an empty table yields
     * false.
     */
    @Override
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Fixed at zero here, as is the replica count; neither is looked up.
     */
    @Override
    public long getBackupCount() {
        return 0;
    }

    /**
     * The DAO count runs inside a read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return azureDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        return 0;
    }
}
