/*
 * Turns generic hypervisor discovery calls into AWS work. Account-wide calls wrap their request
 * into the matching service request and hand it to AwsDiscoveryService, converting
 * AwsDiscoveryServiceException into HypervisorDiscoveryServiceException. Calls for a single
 * machine split on its runtime type: an Ec2Instance is refreshed, powered or terminated, and an
 * Ami (a replica) is refreshed or has its images deregistered. Stored inventory copies come
 * through GenericResolver, and answers about a machine come from those copies rather than from the
 * object passed in. EC2 clients are built from the access key, secret and region uuid read from
 * the stored region's discovery item, and closed after each call.
 */
package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstanceOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;

/**
 * Adapts the generic hypervisor discovery contract to AWS: the account lifecycle (refresh,
 * refreshAll, canRemove, remove) goes to AwsDiscoveryService, and single EC2 instances can be
 * refreshed. Host, storage and network calls throw FeatureNotSupportedException, and the
 * remaining queries return fixed empty, false or null results.
 */
@Component
public class AwsHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Receives the account-level calls (orphan refresh, refresh, refreshAll, canRemove, remove).
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * Run by refresh(VirtualMachine) for an Ec2Instance, as refreshAmiOperation is for an Ami; the
     * stored copy is re-read afterwards.
     */
    @Autowired
    private RefreshInstanceOperation refreshInstanceOperation;

    @Autowired
    private RefreshAmiOperation refreshAmiOperation;

    /**
     * Inventory access: get by class and id, read and write blocks, reattach of a detached entity,
     * and remove.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // Only AwsDiscoveryServiceException is wrapped, so callers see
            // HypervisorDiscoveryServiceException.
            awsDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);

        // Connection is tested first, so a cause that passes both tests is reported as CONNECTION,
        // not AUTHORIZATION.
        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (AwsUtils.isNotAuthorizedException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }

        // The description is taken from the cause the same way whichever of the three types is
        // chosen.
        return new DescribeExceptionResponse(type, description);
    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic item must be a AwsDiscoveryItem. Otherwise the cast throws
            // ClassCastException, which the catch below does not wrap.
            RefreshDiscoveryItemRequest serviceRequest = request
                    .copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((AwsDiscoveryItem) request.getDiscoveryItem());

            awsDiscoveryService.refresh(serviceRequest);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request's settings are carried by copyTo into a new service request,
            // which needs no discovery item here.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());

            awsDiscoveryService.refreshAll(serviceRequest);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Reads the EC2 instance again from AWS and returns the stored copy.
     */
    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // Ami is tested before Ec2Instance; any other machine type ends at
        // FeatureNotSupportedException below.
        if (virtualMachine instanceof Ami ami) {
            // an AWS replica: its AMI is read again from AWS, or marked not found
            try {
                refreshAmiOperation.run(new RefreshAmiRequest().setAmi(ami));
                // The stored copy is loaded again after the operation, so the caller gets the
                // state the operation wrote, not the passed-in object.
                return gr.get(Ami.class, ami.getId());
            } catch (AwsDiscoveryServiceException e) {
                throw new HypervisorDiscoveryServiceException(e);
            }
        }
        if (!(virtualMachine instanceof Ec2Instance instance)) {
            throw new FeatureNotSupportedException();
        }
        try {
            refreshInstanceOperation.run(new RefreshInstanceRequest().setEc2Instance(instance));
            return gr.get(Ec2Instance.class, instance.getId());
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {

    }

    /**
     * Whether the stored instance (or replica AMI) was found by its last refresh.
     */
    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Both branches look the stored copy up by id, so the answer reflects the last refresh;
        // any other type yields null and therefore false.
        VirtualMachine instance = virtualMachine instanceof Ec2Instance ec2 ? gr.get(Ec2Instance.class, ec2.getId())
                : virtualMachine instanceof Ami ami ? gr.get(Ami.class, ami.getId()) : null;
        // For example, a stored instance whose last refresh marked it NOT_FOUND gives false, while
        // any other condition gives true.
        return instance != null && instance.getCondition() != Hierarchical.CONDITION.NOT_FOUND;
    }

    /**
     * Whether the source item is an EC2 instance that runs.
     */
    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        if (sourceItem instanceof Ec2Instance ec2) {
            // The running state is read from the stored copy, not from the passed source item.
            Ec2Instance instance = gr.get(Ec2Instance.class, ec2.getId());
            return instance != null && instance.isRunning();
        }
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Same cast rule as refresh: a non-AWS item fails with ClassCastException, not a
        // discovery exception.
        return awsDiscoveryService.canRemove((AwsDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // The same response is built for every item; the discovery item is not consulted.
            return new OperationCheckResponse(Collections.emptyList(), null, true);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Exceptions from the service pass through unwrapped, and a non-AWS item fails the
        // cast.
        awsDiscoveryService.remove((AwsDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        // Only an Ec2Instance binds here; an Ami or any other machine raises
        // FeatureNotSupportedException before anything is touched.
        if (!(request.getVirtualMachine() instanceof Ec2Instance instance)) {
            throw new FeatureNotSupportedException();
        }
        // an EC2 instance is terminated on its account (unless only the inventory is asked) and dropped from the inventory
        try {
            // Only DESTROY_TYPE.BOTH terminates on AWS; every other destroy type only drops the
            // stored instance.
            if (request.getDestroyType() == DestroyVirtualMachineRequest.DESTROY_TYPE.BOTH) {
                // try-with-resources closes the client before the inventory is written.
                try (Ec2Client ec2 = createClient(instance)) {
                    ec2.terminateInstances(TerminateInstancesRequest.builder().instanceIds(instance.getInstanceId()).build());
                }
            }
            // When reattach yields null, nothing is removed, so a destroy for an instance already
            // gone from the inventory still completes.
            gr.write(() -> {
                Ec2Instance local = gr.reattach(instance);
                if (local != null) {
                    gr.remove(local);
                }
            });
        } catch (Exception e) {
            // Failures from both the AWS call and the inventory write end up wrapped here.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    private Ec2Client createClient(Ec2Instance instance) throws Exception {
        // One-element arrays carry the values out of the lambda, because captured locals must be
        // effectively final.
        AwsDiscoveryItem[] di = new AwsDiscoveryItem[1];
        String[] region = new String[1];
        gr.read(() -> {
            // The region and its discovery item are reached inside gr.read; only the unproxied
            // discovery item and the region uuid are kept for use after the block.
            Region r = gr.reattach(instance).getRegion();
            // unproxy gives the real entity behind a possible Hibernate proxy, so the cast to
            // AwsDiscoveryItem applies to it.
            di[0] = (AwsDiscoveryItem) Hibernate.unproxy(r.getDiscoveryItem());
            region[0] = r.getUuid();
        });
        // The region's uuid is passed as the region for the EC2 client, together with the
        // discovery item's credentials.
        return AwsUtils.createAmazonEC2(di[0].getAccessKey(), di[0].getSecretAccessKey(), region[0]);
    }

    @Override
    public VirtualHost refresh(VirtualHost host) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // Because && binds tighter than ||, this reads "not an Ec2Instance, or neither ON nor
        // OFF": for example, an Ec2Instance asked for any state other than ON or OFF is rejected.
        if (!(request.getVirtualMachine() instanceof Ec2Instance instance)
                || request.getPowerState() != VmSummaryProvider.POWER_STATE.ON && request.getPowerState() != VmSummaryProvider.POWER_STATE.OFF) {
            throw new FeatureNotSupportedException();
        }
        // an EC2 instance is stopped (forced unless graceful) or started on its account, then read again
        try (Ec2Client ec2 = createClient(instance)) {
            if (request.getPowerState() == VmSummaryProvider.POWER_STATE.OFF) {
                // force is the inverse of graceful: a graceful request stops with force false, and
                // a non-graceful one forces the stop.
                ec2.stopInstances(StopInstancesRequest.builder().instanceIds(instance.getInstanceId()).force(!request.isGraceful()).build());
            } else {
                ec2.startInstances(StartInstancesRequest.builder().instanceIds(instance.getInstanceId()).build());
            }
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
        // Runs after the client is closed and outside the try, so its own
        // HypervisorDiscoveryServiceException passes through as is; the null stop listener is
        // unused by refresh.
        refresh(instance, null);
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() {
        // No hosts to report, so the host info list is always empty.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    /**
     * A replica AMI's recovery points are images of their own: removing one deregisters its image
     * (one already gone is fine). Nothing else is supported.
     */
    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        // Any action other than REMOVE, or a machine that is not an Ami, is rejected before the
        // inventory is read.
        if (request.getAction() != DoVmSnapshotActionRequest.ACTION.REMOVE || !(request.getVirtualMachine() instanceof Ami ami)) {
            throw new FeatureNotSupportedException();
        }
        // Slot 0 holds the access key, slot 1 the secret access key and slot 2 the region uuid,
        // all read in one read block.
        String[] account = new String[3];
        try {
            gr.read(() -> {
                Ami stored = gr.reattach(ami);
                AwsDiscoveryItem di = stored.getRegion().getDiscoveryItem();
                account[0] = di.getAccessKey();
                account[1] = di.getSecretAccessKey();
                account[2] = stored.getRegion().getUuid();
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
        try (software.amazon.awssdk.services.ec2.Ec2Client ec2 = AwsUtils.createAmazonEC2(account[0], account[1], account[2])) {
            // The request's snapshot id is used directly as the AMI image id to deregister.
            ec2.deregisterImage(b -> b.imageId(request.getSnapshotId()));
        } catch (RuntimeException e) {
            if (!AwsUtils.isAmiNotFoundException(e)) {
                throw e;
            }
        }
        return new DoVmSnapshotActionResponse();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) {
        // No host information is kept for AWS, so every vid gives null.
        return null;
    }

    /**
     * AWS never reports temporary VMs or storage, so both checks are always false.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        // ignore
    }

}
