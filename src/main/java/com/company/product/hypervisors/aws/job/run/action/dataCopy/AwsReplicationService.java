/*
 * Drives the AWS side of one EC2 replication run, before and after the plugin runs.
 * preparePluginCall resolves the source and target regions and wraps an AwsEc2ReplicationJob, with
 * the caller's listeners, in an ExecuteJobRequest. After the run, analyzeTargetObject reads the
 * plugin's last state; if that state holds an AMI id, it takes the AMI and its savepoints into the
 * target region's inventory and stores the AMI's vid as the job object's targetVid.
 * applyTargetToLastPluginJob reads that stored targetVid back and points a retried plugin job at
 * the same AMI.
 */
package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replication of EC2 instances: builds the plugin's EC2 replication job (source instance and
 * account, target region and account, and the replica AMI of an earlier run), and takes the AMI a
 * run produced into the inventory as the job object's target.
 */
@Service
public class AwsReplicationService extends AbstractReplicationService {

    /**
     * Used only by analyzeTargetObject, to take the produced AMI and its savepoints into the
     * inventory.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * The plugin request of one replication run. The target region is the job object's target
     * location; targetItem is the replica AMI of an earlier run, null for the first one.
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, Job job, JobExecution jobExecution,
                                               JobOptions jobOptions, SourceObject jobObject, Ec2Instance sourceItem, Ami targetItem,
                                               String targetName, DateTime executionStartTime, JobProgressListener progressListener,
                                               JobCustomStateListener customStateListener, JobStopListener stopListener,
                                               QuiescingService quiescingService) throws Exception {
        // Both regions must have their discovery items loadable, because toAccountInfo reads their
        // access keys below.
        Region sourceRegion = sourceItem.getRegion();
        // The target region comes from the earlier replica when there is one; otherwise it comes
        // from the job object's target location vid. That vid must name a Region, or the cast
        // throws ClassCastException.
        Region targetRegion = targetItem != null ? targetItem.getRegion()
                : (Region) InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        // The job object's instance type overrides the source's. For example, a target type of
        // t3.large is used as given, while a null target type falls back to the source instance's
        // type.
        String instanceType = jobObject.getTargetInstanceType() != null ? jobObject.getTargetInstanceType() : sourceItem.getInstanceType();

        // The plugin job uuid joins the job object's vid and the execution id. For example, vid V
        // and execution 42 give "V@42", so each execution of a job object gets its own uuid. On a
        // continued replica, the target VM carries the AMI id in its instance id field.
        AwsEc2ReplicationJob pluginJob = new AwsEc2ReplicationJob()
                .setName(job.getName() + " (" + activity + ")")
                .setUuid(InventoryTypeService.toVid(jobObject) + "@" + jobExecution.getId())
                .setJobStartDate(executionStartTime)
                .setSourceHostInfo(toAccountInfo(sourceRegion))
                .setSourceVm(new InstanceInfo().setInstanceId(sourceItem.getInstanceId()).setInstanceName(sourceItem.getName()))
                .setTargetHostInfo(toAccountInfo(targetRegion))
                .setTargetVm(targetItem == null ? null : new InstanceInfo().setInstanceId(targetItem.getAmiId()).setInstanceName(targetItem.getName()))
                .setTargetInstanceName(targetName)
                .setTargetInstanceType(instanceType);
        // Copies the custom state stored on the job object into the plugin job. This is a separate
        // call, outside the chain above.
        pluginJob.setCustomState(jobObject.getCustomState());
        // The listeners and the quiescing service go on the request, not on the plugin job.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobStopListener(stopListener)
                .setQuiescingService(quiescingService);
    }

    /**
     * Takes the AMI the run reported into the inventory of the target region, records it as the
     * job object's target with its recovery point, and returns its vid. Nothing is done for a run
     * that ended without a finished state, or was stopped before an AMI was made.
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
                                        SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped)
            throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // A null last state also fails this instanceof check, so a run that reported nothing
        // returns null and records nothing.
        if (!(lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo finished)) {
            return null;
        }
        // A finished state without an AMI id is accepted only for a stopped run. Otherwise the run
        // fails with the source's name, and this exception is thrown before the try block, so it
        // is not wrapped again.
        if (finished.getAmiId() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }
        try {
            // Lambdas cannot assign to locals, so slot 0 carries the target Region and slot 1 the
            // source instance type out of the read.
            final Object[] target = new Object[2];
            gr.read(() -> {
                JobObject jobObject = (JobObject) gr.reattach(sourceObject);
                Region region = (Region) InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
                // The discovery item is loaded while still inside the read, because its keys are
                // used after the read has returned.
                org.hibernate.Hibernate.initialize(region.getDiscoveryItem());
                // If the source instance is no longer in the inventory, the instance type passed
                // to the savepoint request is null.
                Ec2Instance source = (Ec2Instance) InventoryUtils.get(gr, jobObject.getSourceVid());
                target[0] = region;
                target[1] = source == null ? null : source.getInstanceType();
            });
            Region region = (Region) target[0];
            AwsDiscoveryItem di = region.getDiscoveryItem();
            // Takes the AMI into the target region's inventory by AMI id and replica uuid, and
            // uses the stored Ami the response returns.
            Ami ami = awsDiscoveryService.accountAmi(new AccountAmiRequest().setDi(di).setRegionUuid(region.getUuid())
                    .setAmiId(finished.getAmiId()).setReplicaUuid(finished.getReplicaUuid())).getAmi();
            // Records the replica's savepoints against that stored AMI, using the same replica
            // uuid and the source instance type taken above.
            awsDiscoveryService.accountSavepoints(new AccountSavepointsRequest().setDi(di).setRegionId(region.getUuid())
                    .setAmi(ami).setReplicaUuid(finished.getReplicaUuid()).setInstanceType((String) target[1]));
            String amiVid = InventoryTypeService.toVid(ami);
            // Only after the AMI is stored does a separate write point the job object's targetVid
            // at it, so a later run or retry finds that replica.
            gr.write(() -> {
                JobObject jobObject = (JobObject) gr.reattach(sourceObject);
                jobObject.setTargetVid(amiVid);
                gr.save(jobObject);
            });
            return new String[]{amiVid};
        } catch (Throwable t) {
            // Any Throwable from the reads, the discovery calls or the write is rethrown wrapped
            // in a JobRunnerException.
            throw new JobRunnerException(t);
        }
    }

    /**
     * A retried run continues the replica the job object already has.
     */
    @Override
    public void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject) {
        // Nothing changes for a plugin job of another kind, for a missing source object, or for a
        // job object with no target yet, as on a first run.
        if (!(pluginJob instanceof AwsEc2ReplicationJob replicationJob) || sourceObject == null || sourceObject.getTargetVid() == null) {
            return;
        }
        try {
            gr.read(() -> {
                // Only a target that resolves to an Ami is applied; any other object, or none,
                // leaves the plugin job's target VM as it was.
                if (InventoryUtils.get(gr, sourceObject.getTargetVid()) instanceof Ami ami) {
                    replicationJob.setTargetVm(new InstanceInfo().setInstanceId(ami.getAmiId()).setInstanceName(ami.getName()));
                }
            });
        } catch (Exception e) {
            // Failures are reported through alerter and not thrown, so the plugin job keeps
            // whatever target it already had.
            alerter.error(e);
        }
    }

    /**
     * Opens no read of its own. The region's discovery item must therefore be loadable when this
     * is called, as it is inside preparePluginCall.
     */
    private static AwsAccountInfo toAccountInfo(Region region) {
        AwsDiscoveryItem di = region.getDiscoveryItem();
        return new AwsAccountInfo(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
    }
}
