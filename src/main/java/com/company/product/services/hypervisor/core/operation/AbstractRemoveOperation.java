package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.event.DiscoveryItemRemoveFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemRemovedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Removal of a discovery item with its inventory: allowed when no job depends on it (types add their
 * own dependents by overriding {@link #canRun}); the item is locked, its contents removed by the type
 * ({@link #removeDiscoveryItemContents}), then the item itself. An event tells the outcome.
 *
 * @param <T> the discovery item type
 */
public abstract class AbstractRemoveOperation<T extends DiscoveryItem> extends AbstractDiscoveryOperation {

    @Autowired
    protected JobService jobService;

    /**
     * Whether the item can be removed: the jobs that use it block the removal.
     */
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty())
                    .setCheckedItem(di);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public void run(T di) throws HypervisorDiscoveryServiceException {
        OperationCheckResponse check = canRun(di);
        if (!check.isCanProceed()) {
            throw new HypervisorDiscoveryServiceException(Lang.get("services.discovery.remove.item.in.use", di.getName()));
        }
        LockResult lock = null;
        try {
            lock = lockExclusively(di, LockOwner.create(di), true, LockingConstants.LOCK_REASON.DELETE);
            removeDiscoveryItemContents(di);
            gr.write(() -> {
                DiscoveryItem local = gr.reattach(di);
                if (local != null) {
                    gr.remove(local);
                }
            });
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemRemovedEvent(di));
        } catch (Throwable t) {
            try {
                alerter.eventError(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemRemoveFailedEvent(di));
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            throw t instanceof HypervisorDiscoveryServiceException e ? e : new HypervisorDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Removes the inventory of the discovery item (everything that was discovered through it).
     */
    protected abstract void removeDiscoveryItemContents(T discoveryItem) throws HypervisorDiscoveryServiceException;
}
