/*
 * Decides whether one stored region may be dropped. It loads the region's buckets, asks the backup
 * repository service which repositories use any of them, and allows the drop only when there are
 * none. Those repositories are returned as the dependents, and failures surface as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Whether a region can leave a Wasabi discovery item (when an edit drops it): not while a backup
 * repository uses one of its buckets.
 */
@Component
public class RemoveDiscoveryItemRegionCheckOperation extends AbstractWasabiDiscoveryOperation {

    @Autowired
    private WasabiBucketService wasabiBucketService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    public OperationCheckResponse run(WasabiRegion region) throws HypervisorDiscoveryServiceException {
        try {
            List<WasabiBucket> buckets = wasabiBucketService.getByRegion(region);
            List<BackupRepository> repositories = backupRepositoryService.getByWasabiBuckets(buckets);
            // Example: a region with two buckets that back one repository gives an answer listing
            // that repository, with the allowed flag false.
            return new OperationCheckResponse(repositories, null, repositories.isEmpty()).setCheckedItem(region);
        } catch (Throwable t) {
            // Wrapping Throwable covers failures from both services as well as errors.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
