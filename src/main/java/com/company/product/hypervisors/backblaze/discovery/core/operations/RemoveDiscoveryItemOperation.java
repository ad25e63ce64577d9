/*
 * Decides whether a Backblaze B2 discovery item may be removed, and deletes its buckets when it
 * is. canRun collects the blocking jobs together with the backup repositories built on the item's
 * buckets, and the removal is allowed only when that list is empty. removeDiscoveryItemContents
 * deletes the same buckets that getBuckets finds, inside one gr.write.
 */
package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removal of a Backblaze B2 discovery item, checked against the jobs and the backup repositories
 * that use its buckets.
 */
@Service("BackblazeRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<BackblazeDiscoveryItem> {

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Only the blocking jobs of the dependent-jobs result count, looked up with the ALL
            // filter type.
            List<Job> blockingJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs);
            // The cast assumes a Backblaze item; any other kind throws ClassCastException, which
            // the catch below wraps.
            dependentItems.addAll(backupRepositoryService.getByBackblazeBuckets(getBuckets((BackblazeDiscoveryItem) di)));
            // The third argument is true only with nothing dependent. For example, 0 jobs and 0
            // repositories allow the removal, while 2 jobs refuse it and list both.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty()).setCheckedItem(di);
        } catch (Throwable t) {
            // Every Throwable, errors included, reaches callers as one
            // HypervisorDiscoveryServiceException.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the item's buckets. A new item whose first refresh failed is emptied this way too.
     */
    @Override
    protected void removeDiscoveryItemContents(BackblazeDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // The lookup and the removal of the buckets both run inside the same write.
            gr.write(() -> gr.remove(getBuckets(discoveryItem)));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Buckets whose discoveryItem attribute is this item, fetched with the NAME_ASC_CI
     * restriction.
     */
    private List<BackblazeBucket> getBuckets(BackblazeDiscoveryItem di) {
        return gr.getMultipleByAttribute(BackblazeBucket.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
    }
}
