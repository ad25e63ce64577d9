/*
 * Decides whether an AWS account or one of its regions may be removed, and removes the account's
 * stored contents region by region. canRun and canRemove share getRegionDependents, which gathers
 * the backup repositories on a region's buckets and the transporters in it. canRun also adds the
 * account's blocking jobs, and a check passes only when the combined list is empty.
 * removeDiscoveryItemContents runs every region through removeRegionContents and then drops the
 * region, all inside a single gr.write block. Each public entry point except removeRegionContents
 * wraps any Throwable, Errors included, in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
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
 * Removal of an AWS discovery item (account) and of single regions of it, checked against the
 * jobs, the backup repositories on its buckets and the transporters deployed in it.
 */
@Service("AwsRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<AwsDiscoveryItem> {

    /**
     * Supplies the backup repositories built on a region's buckets, which block removal.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Supplies the transporters of a region, which also block removal.
     */
    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Copied into a new list because region dependents are appended to it; the ALL filter
            // asks for dependent jobs of every type.
            List<Identifiable> dependentItems = new ArrayList<>(
                    jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL)).getBlockingJobs());
            for (Region region : getRegions((AwsDiscoveryItem) di)) {
                // Dependents of every region are added, so one repository on any bucket of any
                // region blocks the whole account.
                dependentItems.addAll(getRegionDependents(region));
            }
            // The third argument says whether the run may go ahead: one blocking job and no region
            // dependents gives a list of size 1 and so false.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty()).setCheckedItem(di);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Whether the region can leave the account (an edit drops it): not while a backup repository
     * uses one of its buckets or a transporter is deployed in it.
     */
    public OperationCheckResponse canRemove(Region region) throws HypervisorDiscoveryServiceException {
        try {
            // Job dependencies are not checked here, only repositories and transporters, since the
            // account itself stays.
            List<Identifiable> dependentItems = getRegionDependents(region);
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty()).setCheckedItem(region);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes everything discovered through the account, region by region.
     */
    @Override
    protected void removeDiscoveryItemContents(AwsDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // The loop runs as one gr.write block; an exception from any region leaves it and is
            // wrapped below.
            gr.write(() -> {
                for (Region region : getRegions(discoveryItem)) {
                    // Contents go first because they are found through their link to the region,
                    // which must still exist for the lookups.
                    removeRegionContents(region);
                    gr.remove(region);
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes what a region holds, children before their parents; the region itself stays.
     */
    public void removeRegionContents(Region region) {
        // Kept in a variable because the loop needs each instance and the list is removed
        // afterwards.
        List<Ec2Instance> instances = gr.getMultipleByAttribute(Ec2Instance.class, null, "region", region);
        for (Ec2Instance instance : instances) {
            // Volumes and network interfaces are found through their instance, so they are removed
            // before the instances.
            gr.remove(gr.getMultipleByAttribute(Volume.class, null, "ec2Instance", instance));
            gr.remove(gr.getMultipleByAttribute(NetworkInterface.class, null, "ec2Instance", instance));
        }
        gr.remove(instances);
        gr.remove(gr.getMultipleByAttribute(Ami.class, null, "region", region));
        gr.remove(gr.getMultipleByAttribute(Bucket.class, null, "region", region));
        gr.remove(gr.getMultipleByAttribute(KeyPair.class, null, "region", region));
        gr.remove(gr.getMultipleByAttribute(Tag.class, null, "region", region));
        gr.remove(gr.getMultipleByAttribute(SecurityGroup.class, null, "region", region));
        // Subnets are found through their VPC, so all subnets of a VPC are removed before the VPCs
        // themselves.
        List<Vpc> vpcs = gr.getMultipleByAttribute(Vpc.class, null, "region", region);
        for (Vpc vpc : vpcs) {
            gr.remove(gr.getMultipleByAttribute(Subnet.class, null, "vpc", vpc));
        }
        gr.remove(vpcs);
        // Zones are removed last, after the instances and subnets.
        gr.remove(gr.getMultipleByAttribute(AvailabilityZone.class, null, "region", region));
    }

    /**
     * Repositories come first, then transporters; a region with neither gives an empty list, which
     * the callers read as removable.
     */
    private List<Identifiable> getRegionDependents(Region region) throws Exception {
        List<Identifiable> dependents = new ArrayList<>(
                backupRepositoryService.getByBuckets(gr.getMultipleByAttribute(Bucket.class, null, "region", region)));
        dependents.addAll(awsTransporterHostService.getTransportersByRegion(region));
        return dependents;
    }

    /**
     * Used by both the check and the removal, so both see the same set of regions for the account.
     */
    private List<Region> getRegions(AwsDiscoveryItem di) {
        return gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
    }
}
