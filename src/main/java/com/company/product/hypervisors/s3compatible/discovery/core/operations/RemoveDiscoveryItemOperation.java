/*
 * Checks and carries out removal of an S3-compatible discovery item. canRun gathers the jobs that
 * block the item and the backup repositories built on any of its buckets, and allows removal only
 * when there are none. removeDiscoveryItemContents deletes the item's buckets and regions inside
 * one resolver write. Both walk from the item to its regions to their buckets through getRegions
 * and getBuckets, which query by the discoveryItem and region attributes.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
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
 * Removal of an S3-compatible discovery item, checked against the jobs and the backup repositories
 * that use its buckets.
 */
@Service("S3CompatibleRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<S3CompatibleDiscoveryItem> {

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Dependent jobs come from the inherited jobService with the ALL filter, and only the
            // blocking ones count against removal.
            List<Job> blockingJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs);
            dependentItems.addAll(backupRepositoryService.getByS3CompatibleBuckets(getBuckets(getRegions((S3CompatibleDiscoveryItem) di))));
            // Jobs and repositories share one list of dependents, which is returned with the
            // checked item; the third argument is true only when that list is empty.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty()).setCheckedItem(di);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the item's buckets, then its regions.
     */
    @Override
    protected void removeDiscoveryItemContents(S3CompatibleDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // The region lookup and both removals run in one write. Buckets go first because each
            // is found through its region attribute, so the regions must still exist when the
            // buckets are read.
            gr.write(() -> {
                List<S3CompatibleRegion> regions = getRegions(discoveryItem);
                gr.remove(getBuckets(regions));
                gr.remove(regions);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Regions of the item, queried with the NAME_ASC_CI restriction; canRun and
     * removeDiscoveryItemContents both start from this list.
     */
    private List<S3CompatibleRegion> getRegions(S3CompatibleDiscoveryItem di) {
        return gr.getMultipleByAttribute(S3CompatibleRegion.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
    }

    /**
     * Runs one query per region and appends the buckets in region order, so an item with no
     * regions gives an empty list.
     */
    private List<S3CompatibleBucket> getBuckets(List<S3CompatibleRegion> regions) {
        List<S3CompatibleBucket> buckets = new ArrayList<>();
        for (S3CompatibleRegion region : regions) {
            buckets.addAll(gr.getMultipleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, "region", region));
        }
        return buckets;
    }
}
