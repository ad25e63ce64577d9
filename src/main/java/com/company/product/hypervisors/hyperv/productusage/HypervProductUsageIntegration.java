/*
 * Collects Hyper-V figures for a product usage report by filling report objects that the caller
 * passes in. Three methods take a snapshot of stored inventory: discovered hosts and clusters, all
 * hosts, and hosts and clusters assigned to tenants. updateJobInfo is called once per job and adds
 * that job's backup or replication counts to running totals in JobInfo. It returns a
 * JobInfoContext, and the caller hands that context back on the next call so that each host's
 * sockets are counted once for each job type. Every method wraps any Throwable, Errors included,
 * in ProductUsageServiceException, so callers see a single checked failure type.
 */
package com.company.product.hypervisors.hyperv.productusage;

import com.company.product.api.support.productUsageBundle.AssignedHypervCluster;
import com.company.product.api.support.productUsageBundle.AssignedHypervHost;
import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredHypervCluster;
import com.company.product.api.support.productUsageBundle.DiscoveredHypervHost;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;

import intel.management.wsman.core.services.HypervHostService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The type parameter is the per-run state that the base class passes between successive
 * updateJobInfo calls.
 */
@Component
public class HypervProductUsageIntegration extends AbstractProductUsageIntegration<JobInfoContext>
{
    @Autowired
    private GenericResolver gr;
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    private HostService hyperVHostService;
    @Autowired
    private ClusterService hyperVClusterService;
    @Autowired
    private VirtualMachineService hyperVVirtualMachineService;
    @Autowired
    private JobService jobService;

    /**
     * Walks every stored discovery item and sorts it as either a cluster or a set of standalone
     * hosts. An item that resolves to a cluster adds one to the cluster count and one list entry
     * per host in that cluster. An item with no cluster adds its directly attached hosts to the
     * host count and to the host list.
     */
    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException
    {
        try
        {
            int noOfDiscoveredHyperVHost = 0;
            int noOfDiscoveredHyperVCluster = 0;
            List<DiscoveredHypervHost> discoveredHypervHostList = new ArrayList<>();
            List<DiscoveredHypervCluster> discoveredHypervClusterList = new ArrayList<>();

            List<HypervDiscoveryItem> hypervDiscoveryItemList = gr.getAll(HypervDiscoveryItem.class);
            // When there are no items, the counters stay at zero and both lists stay empty, and
            // they are still written to the report below.
            if (!hypervDiscoveryItemList.isEmpty())
            {
                for (HypervDiscoveryItem hypervDiscoveryItem : hypervDiscoveryItemList)
                {
                    // A null result is what marks the item as standalone hosts rather than a
                    // cluster.
                    HypervCluster hypervCluster = hyperVClusterService.getByDiscoveryItem(hypervDiscoveryItem);
                    if (hypervCluster != null)
                    {
                        noOfDiscoveredHyperVCluster++;
                        List<HypervHost> clusterHosts = hyperVHostService.getByCluster(hypervCluster);
                        for (HypervHost host : clusterHosts)
                        {
                            // The entry describes a single host of the cluster, its sockets and VM
                            // count. A cluster of three hosts therefore adds 1 to
                            // noOfDiscoveredHyperVCluster but 3 entries to the list.
                            DiscoveredHypervCluster discoveredHypervCluster = new DiscoveredHypervCluster().setNoOfSocket(host.getSocketCount())
                                                                                                           .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                            discoveredHypervClusterList.add(discoveredHypervCluster);
                        }

                    }
                    else
                    {
                        // The count grows by the size of the list rather than once per item, so an
                        // item holding two standalone hosts adds 2.
                        List<HypervHost> hypervHostList = hyperVHostService.getByDiscoveryItemDirectly(hypervDiscoveryItem);
                        noOfDiscoveredHyperVHost += hypervHostList.size();
                        for (HypervHost host : hypervHostList)
                        {
                            // The stored version value is mapped to a named Hyper-V version, and
                            // that name goes in the report. The VM count is taken per host through
                            // the VM service.
                            DiscoveredHypervHost discoveredHypervHost = new DiscoveredHypervHost().setVersion(HypervHostService.getHypervVersion(host.getVersion()).getName())
                                                                                                  .setNoOfSocket(host.getSocketCount())
                                                                                                  .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                            discoveredHypervHostList.add(discoveredHypervHost);
                        }
                    }
                }
            }
            // The Hyper-V flag comes from the discovery service's own item count, not from the
            // list loaded above.
            discoveredInventoryData.setHyperV(hypervDiscoveryService.getDiscoveryItemCount() > 0)
                                   .setNoOfDiscoveredHyperVClusters(noOfDiscoveredHyperVCluster)
                                   .setNoOfDiscoveredHyperVHosts(noOfDiscoveredHyperVHost)
                                   .setDiscoveredHypervClusterList(discoveredHypervClusterList)
                                   .setDiscoveredHypervHostList(discoveredHypervHostList);
        }
        catch (Throwable t)
        {
            // Any failure, including one in the middle of the loop, leaves the report fields
            // untouched, because they are only set in the last statement.
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Reports every stored Hyper-V host, whether or not it is clustered or discovered, with its
     * hypervisor type, version name, socket count and VM count.
     */
    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException
    {
        try
        {
            List<com.company.product.api.support.productUsageBundle.HypervHost> hyperVHostList = new ArrayList<>();
            // The domain HypervHost is loaded here and mapped to the report type of the same
            // simple name, which is why that type is written fully qualified.
            List<HypervHost> hypervHostList = gr.getAll(HypervHost.class);

            for (HypervHost hypervHost : hypervHostList)
            {
                com.company.product.api.support.productUsageBundle.HypervHost hyperVHost = new com.company.product.api.support.productUsageBundle.HypervHost().setHyperVHypervisorType(hypervHost.getHvType().getValue())
                                                        .setHyperVHypervisorVersion(HypervHostService.getHypervVersion(hypervHost.getVersion()).getName())
                                                        .setNoOfHyperVSocket(hypervHost.getSocketCount())
                                                        .setNoOfVmsHyperV(hyperVVirtualMachineService.countByHost(hypervHost));
                hyperVHostList.add(hyperVHost);
            }
            // The number written to the host-cluster field is the count of all loaded hosts, so
            // five hosts give 5.
            inventoryData.setNoOfHyperVHostCluster(hypervHostList.size()).setHyperVHost(hyperVHostList);
        }
        catch (Throwable t)
        {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Fills tenant assignment figures only in multitenancy mode. Otherwise both counts are written
     * as zero and both lists as empty.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException
    {
        try
        {
            // The mode is read through a static call, once per report.
            boolean isMtMode = MultitenancyInfoService.isMultitenancyModeEnabled();

            List<AssignedHypervHost> assignedHypervHostList = new ArrayList<>();
            List<AssignedHypervCluster> assignedHypervClusterList = new ArrayList<>();
            int noOfAssignedHypervHosts = 0;
            int noOfAssignedHypervClusters = 0;

            if (isMtMode)
            {
                List<HypervHost> hyperVHosts = gr.getAll(HypervHost.class);
                for (HypervHost host : hyperVHosts)
                {
                    // Only hosts that MultiTenantUtils reports as assigned are counted and listed;
                    // the other hosts are skipped.
                    if (MultiTenantUtils.isAssignedHost(host))
                    {
                        noOfAssignedHypervHosts++;
                        AssignedHypervHost assignedHyperVHost = new AssignedHypervHost().setHypervisorVersion(HypervHostService.getHypervVersion(host.getVersion()).getName())
                                                                                        .setNoOfSocket(host.getSocketCount())
                                                                                        .setNoOfVmsInHyperVHosts(hyperVVirtualMachineService.countByHost(host));
                        assignedHypervHostList.add(assignedHyperVHost);
                    }
                }

                // Clusters are found through assigned discovery items rather than through assigned
                // hosts, so a cluster counts when its discovery item is assigned, whatever the
                // assignment of its hosts.
                List<HypervDiscoveryItem> hypervDiscoveryItems = gr.getAll(HypervDiscoveryItem.class);
                for (HypervDiscoveryItem hypervDiscoveryItem : hypervDiscoveryItems)
                {
                    // An assigned item that resolves to no cluster adds nothing here, because its
                    // standalone hosts were already handled by the host loop above.
                    if (MultiTenantUtils.isAssignedDiscoveryItem(hypervDiscoveryItem))
                    {
                        HypervCluster hypervCluster = hyperVClusterService.getByDiscoveryItem(hypervDiscoveryItem);
                        if (hypervCluster != null)
                        {
                            noOfAssignedHypervClusters++;
                            List<HypervHost> clusterHosts = hyperVHostService.getByCluster(hypervCluster);
                            for (HypervHost host : clusterHosts)
                            {
                                // As in the discovered data, one entry is added per host in the
                                // cluster, while the cluster count grows by one.
                                AssignedHypervCluster assignedHypervCluster = new AssignedHypervCluster().setNoOfSocket(host.getSocketCount())
                                                                                                         .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                                assignedHypervClusterList.add(assignedHypervCluster);
                            }

                        }
                    }
                }
            }

            // All four values are written together only after both loops succeed.
            tenantInventoryData.setNoOfAssignedHypervHosts(noOfAssignedHypervHosts)
                               .setAssignedHyperVHost(assignedHypervHostList)
                               .setNoOfAssignedHypervClusters(noOfAssignedHypervClusters)
                               .setAssignedHypervCluster(assignedHypervClusterList);
        }
        catch (Throwable t)
        {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Adds one job's figures to the running totals in jobInfo and returns the context for the next
     * call. A backup or replication job adds 1 to its job count, 1 per VM object found and, for
     * each host not seen before in the context, that host's socket count. Other job types add
     * zeros but still run the statistics steps below.
     */
    @Override
    public JobInfoContext updateJobInfo(JobInfo jobInfo, Job job, JobInfoContext context) throws ProductUsageServiceException
    {
        try
        {
            // A null context marks the first job of a run, and the sets of counted hosts start
            // empty.
            if (context == null)
            {
                context = new JobInfoContext();
            }

            // The same object is returned, so host sets filled here carry over to the next job.
            JobInfoContext childContext = context;

            // Only objects whose source id is a VM and still resolves to a stored VM are counted;
            // the rest are skipped.
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);

            int noOfHyperVBackupJobs = 0;
            int noOfSocketsHyperVBackupJobs = 0;
            int noOfVmsHyperVBackupJobs = 0;

            int noOfHyperVReplicationJobs = 0;
            int noOfSocketsHyperVReplicationJobs = 0;
            int noOfVmsHyperVReplicationJobs = 0;

            // Backup and replication keep separate host sets, so one host can add its sockets once
            // to backup and once to replication.
            switch (job.getType())
            {
                case BACKUP:
                    noOfHyperVBackupJobs++;
                    for (JobObject jobObject : jobObjects)
                    {
                        if (InventoryTypeService.isVm(jobObject.getSourceVid()))
                        {
                            VirtualMachine virtualMachine = InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null)
                            {
                                // The VM's host is reattached before its UUID and sockets are
                                // read.
                                HypervHost hypervHost = gr.reattach(virtualMachine.getHost());
                                noOfVmsHyperVBackupJobs++;
                                // Sockets are added once per host UUID for the whole run. Two
                                // backed-up VMs on a 2-socket host add 2 VMs but 2 sockets, and a
                                // later backup job on that host in the same context adds 0
                                // sockets.
                                if (!childContext.countedHyperVBackup.contains(hypervHost.getUuid()))
                                {
                                    noOfSocketsHyperVBackupJobs += hypervHost.getSocketCount();
                                    childContext.countedHyperVBackup.add(hypervHost.getUuid());
                                }
                            }
                        }
                    }
                    break;
                case REPLICATION:
                    noOfHyperVReplicationJobs++;
                    for (JobObject jobObject : jobObjects)
                    {
                        if (InventoryTypeService.isVm(jobObject.getSourceVid()))
                        {
                            VirtualMachine virtualMachine = InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null)
                            {
                                // Replication follows the same rules as backup, with its own host
                                // set.
                                noOfVmsHyperVReplicationJobs++;
                                HypervHost hypervHost = gr.reattach(virtualMachine.getHost());
                                if (!childContext.countedHyperVReplication.contains(hypervHost.getUuid()))
                                {
                                    noOfSocketsHyperVReplicationJobs += hypervHost.getSocketCount();
                                    childContext.countedHyperVReplication.add(hypervHost.getUuid());
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // updating the count in job info
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV, job);
            // Each counter is the previous total plus this job's delta, so values add up across
            // calls and never reset here.
            jobInfo.setNoOfHyperVBackupJobs(jobInfo.getNoOfHyperVBackupJobs() + noOfHyperVBackupJobs)
                   .setNoOfSocketsInHypervBackupJobs(jobInfo.getNoOfSocketsInHypervBackupJobs() + noOfSocketsHyperVBackupJobs)
                   .setNoOfVmsInHypervBackupJobs(jobInfo.getNoOfVmsInHypervBackupJobs() + noOfVmsHyperVBackupJobs)

                   .setNoOfHyperVReplicationJobs(jobInfo.getNoOfHyperVReplicationJobs() + noOfHyperVReplicationJobs)
                   .setNoOfSocketsInHyperVReplicationJobs(jobInfo.getNoOfSocketsInHyperVReplicationJobs() + noOfSocketsHyperVReplicationJobs)
                   .setNoOfVmsInHyperVReplicationJobs(jobInfo.getNoOfVmsInHyperVReplicationJobs() + noOfVmsHyperVReplicationJobs);

            // The first time, the backup statistics object is taken from the base class's map,
            // keyed by the job type name joined to the hypervisor type name, for example BACKUP
            // followed by HYPERV. If there is no entry, a new object is used.
            if (jobInfo.getHypervBackupJobStatisticInfo() == null)
            {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP),
                                                                                               Collections.singletonList(CommonConstants.HvType.HYPERV));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null)
                {
                    basicJobInfos.add(basicJobInfo);
                }
                // The list of basic job infos is replaced, so on the first call it holds at most
                // this job's entry.
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setHypervBackupJobStatisticInfo(jobStatisticInfo);
            }
            else
            {
                // On later calls this job's entry is appended to the existing list, which must not
                // be null.
                JobStatisticInfo jobStatisticInfo = jobInfo.getHypervBackupJobStatisticInfo();
                if (basicJobInfo != null)
                {
                    jobStatisticInfo.getBasicJobInfos().add(basicJobInfo);
                }
                jobInfo.setHypervBackupJobStatisticInfo(jobStatisticInfo);
            }

            // The other four statistics are looked up only while still null, so each is fetched at
            // most once per JobInfo, whatever job type is being processed.
            if (jobInfo.getHypervFullRecoveryJobStatisticInfo() == null)
            {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS), Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setHypervFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getHypervRecoveryFromTapeJobStatisticInfo() == null)
            {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE),
                                                                                               Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setHypervRecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + CommonConstants.HvType.HYPERV.name(),
                                                                                                     new JobStatisticInfo()));
            }

            if (jobInfo.getFlashBootForHypervJobStatisticInfo() == null)
            {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.FLASH_BOOT), Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setFlashBootForHypervJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.FLASH_BOOT.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getHypervReplicationJobStatisticInfo() == null)
            {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.REPLICATION), Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setHypervReplicationJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.REPLICATION.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo()));
            }

            return childContext;
        }
        catch (Throwable t)
        {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Fills every Hyper-V statistics slot that is still null and leaves the filled ones as they
     * are.
     */
    @Override
    public void setDefaultStatisticInfo(final JobInfo jobInfo) throws ProductUsageServiceException
    {
        try
        {
            // A single instance is created, so every slot filled by this call refers to the same
            // object.
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            if (jobInfo.getHypervBackupJobStatisticInfo() == null)
            {
                jobInfo.setHypervBackupJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getHypervFullRecoveryJobStatisticInfo() == null)
            {
                jobInfo.setHypervFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getHypervRecoveryFromTapeJobStatisticInfo() == null)
            {
                jobInfo.setHypervRecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getFlashBootForHypervJobStatisticInfo() == null)
            {
                jobInfo.setFlashBootForHypervJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getHypervReplicationJobStatisticInfo() == null)
            {
                jobInfo.setHypervReplicationJobStatisticInfo(jobStatisticInfo);
            }
        }
        catch (Throwable t)
        {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Always true: Hyper-V replication from backup is reported as supported.
     */
    @Override
    public boolean supportsReplicationFromBackup()
    {
        return true;
    }
}
