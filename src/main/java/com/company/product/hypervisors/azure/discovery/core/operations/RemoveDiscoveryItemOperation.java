/*
 * Checks and carries out removal of an Azure discovery item. canRun gathers the blocking jobs
 * together with the backup repositories that use the item's blob containers. It reports removal as
 * possible only when that combined list is empty. removeDiscoveryItemContents deletes all of the
 * item's blob containers, and RefreshDiscoveryItemOperation also calls it after a failed first
 * refresh. Both methods wrap any failure in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<AzureDiscoveryItem> {

    @Autowired
    private AzureBlobContainerService azureBlobContainerService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {

        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();

            // The cast assumes an Azure item; a cast failure is wrapped like any other error
            // below.
            List<AzureBlobContainer> azureBlobContainers = azureBlobContainerService.getByDiscoveryItem((AzureDiscoveryItem) di);
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBlobContainers(azureBlobContainers);

            // The capacity covers the jobs only; the list grows when repositories are added.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(backupRepositories);

            // The flag passed is true only when no job or repository depends on the item. The
            // checked item is recorded so callers know what was tested.
            OperationCheckResponse operationCheckResponse = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            operationCheckResponse.setCheckedItem(di);
            return operationCheckResponse;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(final AzureDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {

        try {
            List<AzureBlobContainer> azureBlobContainers = azureBlobContainerService.getByDiscoveryItem(discoveryItem);
            // All of the item's containers are removed in one call.
            gr.remove(azureBlobContainers);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }

    }
}
