package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Adds, edits, rolls back, refreshes and removes Nutanix discovery items (Prism of a cluster).
 * Every failure reaches callers as NutanixDiscoveryServiceException.
 */
@Service
public class NutanixDiscoveryService {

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

    public NutanixDiscoveryItem create(CreateNutanixDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public NutanixDiscoveryItem update(UpdateNutanixDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Undoes the pending edit (or the pending creation) and brings the tenant's copies along.
     */
    public void rollback(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
            manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * In async mode the refresh is queued and its outcome goes to the request's callbacks.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nutanix.services.inventory.task.discovery", factory -> {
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
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nutanix.services.inventory.task.discovery.all", factory -> {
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
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
