/*
 * Checks and carries out the removal of a Wasabi discovery item. canRun joins the jobs that block
 * removal with the backup repositories built on any of the item's buckets, and allows removal only
 * when that joined list is empty. canRun and removeDiscoveryItemContents walk the same chain: from
 * the item to its regions through WasabiRegionService, then from each region to its buckets
 * through WasabiBucketService. jobService and gr are not declared here, so they come from
 * AbstractRemoveOperation. Every failure is rethrown wrapped in
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiRegionService;
import com.company.product.services.backup.repository.BackupRepositoryService;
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
 * Removal of a Wasabi discovery item, checked against the jobs and the backup repositories that
 * use its buckets.
 */
@Service("WasabiRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<WasabiDiscoveryItem> {

    /**
     * Gives the item's regions to both the dependency check and the removal.
     */
    @Autowired
    private WasabiRegionService wasabiRegionService;

    @Autowired
    private WasabiBucketService wasabiBucketService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Allowed only when no job blocks it and no backup repository uses one of the item's buckets;
     * those dependents come back with the answer.
     */
    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Only the blocking jobs of the dependent-jobs answer count, and they come first in
            // the list of dependents.
            List<Job> blockingJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs);
            // The cast expects a WasabiDiscoveryItem; any other DiscoveryItem ends in a
            // ClassCastException, which the catch below wraps.
            dependentItems.addAll(backupRepositoryService.getByWasabiBuckets(getBuckets((WasabiDiscoveryItem) di)));
            // Example: one blocking job and no repositories give a list of one, so the answer is
            // not allowed and names that job.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty()).setCheckedItem(di);
        } catch (Throwable t) {
            // Catching Throwable also wraps errors and the cast failure, so callers deal with a
            // single exception type.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the item's buckets, then its regions. A new item whose first refresh failed is
     * emptied this way too.
     */
    @Override
    protected void removeDiscoveryItemContents(WasabiDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // Every deletion runs inside one gr.write call.
            gr.write(() -> {
                List<WasabiRegion> regions = wasabiRegionService.get(discoveryItem);
                for (WasabiRegion region : regions) {
                    // Each region's buckets are removed before the regions themselves, so no
                    // stored bucket is left pointing at a region already removed.
                    gr.remove(wasabiBucketService.getByRegion(region));
                }
                gr.remove(regions);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Collects the buckets region by region, in the name order of the region service; an item with
     * no regions gives an empty list.
     */
    private List<WasabiBucket> getBuckets(WasabiDiscoveryItem di) throws Exception {
        List<WasabiBucket> buckets = new ArrayList<>();
        for (WasabiRegion region : wasabiRegionService.get(di)) {
            buckets.addAll(wasabiBucketService.getByRegion(region));
        }
        return buckets;
    }
}
