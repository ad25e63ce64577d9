/*
 * Builds the plugin request that restores an EC2 instance from a tape cartridge for one savepoint
 * at a time, and records the instance the plugin reports as the job object's target.
 * preparePluginCall resolves the job object's backup, target region, encryption and any existing
 * target instance. It packs these, with the naming, instance type and network mappings, into an
 * AwsEc2TapeBackupRecoveryJob and attaches progress, custom state, stop and event listeners.
 * accountRecoveredMachine takes the recovered instance id from the finished state, finds the
 * instance in the target region and saves its vid on the job object. closeLastPluginCall copies
 * that instance into the last plugin job before the base class closes it.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsInstanceJobService;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractRecoveryTapeBackupDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers an EC2 instance from its backup on tape, one savepoint of the chain a plugin call (see
 * {@link AbstractRecoveryTapeBackupDataCopy}): the plugin reads the savepoint from the current cartridge and
 * launches the instance in the job object's target region, with the name, instance type and network interfaces the
 * object maps (as {@code AwsRecoveryBackupDataCopy}); the following savepoints are written into it. After the last
 * savepoint the instance the plugin reports is taken into the inventory as the object's target.
 */
@Component(RecoveryTapeBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractRecoveryTapeBackupDataCopy {

    /**
     * Because the scope is prototype, each lookup under this name gets a new instance.
     */
    public static final String BEAN_NAME = "AwsRecoveryTapeBackupDataCopy";

    /**
     * Gives the region's account info to the plugin and finds the recovered instance in the target
     * region.
     */
    @Autowired
    private AwsInstanceJobService awsInstanceJobService;

    /**
     * Runs once for each tape pass. The plugin job uuid joins the job object vid, the parent job
     * execution id and the savepoint uuid with "@", for example "vid@exec@sp", so each savepoint
     * of each execution gets its own id.
     */
    @Override
    protected ExecuteJobRequest preparePluginCall(TapePass pass) throws Exception {
        SourceObject sourceObject = gr.reattach(pass.request().getContext().getSourceObject());
        Job job = sourceObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        // The backup supplies the uuid and name for the plugin job and the progress listener, and
        // it is named in the encryption alarm.
        BackupObject backup = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The target location vid must resolve to a Region. Anything else, including a vid that
        // resolves to nothing, fails the object before the plugin is called.
        if (!(InventoryUtils.get(gr, sourceObject.getTargetLuVid()) instanceof Region region)) {
            throw new JobActionException(Lang.get("services.inventory.cannot.find", sourceObject.getTargetLuVid()), false);
        }
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(pass.savepoint(),
                sourceObject.getEncryptionPasswordId());
        // An encrypted savepoint that still needs a password raises the EventBecr002 alarm before
        // throwing, so the failure also shows up as an event.
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(job, backup, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // The source and target transporters are checked for compatibility only for encrypted
        // savepoints.
        if (encryption.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, backup, pass.sourceTransporter(), pass.targetTransporter());
        }
        // An existing target is passed only when the object has a target vid that resolves to an
        // Ec2Instance. Otherwise targetVm stays null.
        Ec2Instance targetInstance = sourceObject.getTargetVid() != null
                && InventoryUtils.get(gr, sourceObject.getTargetVid()) instanceof Ec2Instance instance ? instance : null;
        // The naming type is null when the job has no options.
        String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                jobOptions == null ? null : jobOptions.getNamingType(), backup.getName(), sourceObject.getTargetName());
        // When no instance type is mapped, the default type for "hvm" from AwsUtils is used.
        String instanceType = sourceObject.getTargetInstanceType() != null ? sourceObject.getTargetInstanceType()
                : AwsUtils.getDefaultInstanceType("hvm");

        AwsEc2TapeBackupRecoveryJob pluginJob = new AwsEc2TapeBackupRecoveryJob()
                .setName(job.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + pass.request().getParentContext().getJobExecutionId()
                        + "@" + pass.savepoint().getUuid())
                .setJobStartDate(DatetimeUtils.getCurrentDatetime())
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, pass.sourceTransporter()))
                .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(pass.cartridge()))
                .setSourceBackupObject(new JobObjectInfo(backup.getUuid(), backup.getName()))
                .setSourceSavepointIdentifier(pass.savepoint().getUuid())
                .setInternalSourceIdentifier(pass.savepoint().getInternalSavepointIdentifier())
                .setBackupEncryptionInfo(encryption)
                .setSingleRecoveryPoint(pass.singleSavepoint())
                .setLastRecoveryPoint(pass.lastRecoveryPoint())
                .setNextSavepoint(pass.nextSavepoint())
                .setTargetHostInfo(awsInstanceJobService.toAccountInfo(region))
                .setTargetVm(targetInstance == null ? null
                        : new InstanceInfo().setInstanceId(targetInstance.getInstanceId()).setInstanceName(targetInstance.getName()))
                .setTargetInstanceName(targetName)
                .setTargetInstanceType(instanceType)
                .setNetworkInterfaces(createNetworkInterfaces(sourceObject))
                .setBandwidthLimit(pass.bandwidthLimit());
        // The custom state stored on the job object is passed to the plugin. The custom state
        // listener below gets the same source object.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // Every listener of this call acts under a system account, not the account that started
        // the job.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The event listener gets null storage vids.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, backup.getName(), targetName, accountInfo,
                        pass.request().getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                        alerter, accountInfo, job, pass.jobExecution(), sourceObject, pass.sourceTransporter(), pass.targetTransporter(),
                        null, null));
    }

    /**
     * One interface for each network mapping of the job object that is not skipped: its subnet, availability zone,
     * security groups (comma separated vids) and private IP.
     */
    private List<NicInfo> createNetworkInterfaces(SourceObject sourceObject) {
        List<NicInfo> nics = new ArrayList<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            // Mappings that are skipped, have no target, or whose target does not resolve to a
            // Subnet are dropped without error. An object with none of them yields an empty list.
            if (cm.isSkipped() || cm.getTargetVid() == null || !(InventoryUtils.get(gr, cm.getTargetVid()) instanceof Subnet subnet)) {
                continue;
            }
            NicInfo nic = new NicInfo();
            nic.setSubnetId(subnet.getSubnetId());
            // The zone is optional. A missing vid, or one that is not an AvailabilityZone, leaves
            // the zone null.
            Object zone = cm.getAvailabilityZoneVid() == null ? null : InventoryUtils.get(gr, cm.getAvailabilityZoneVid());
            nic.setAvailabilityZoneId(zone instanceof AvailabilityZone az ? az.getName() : null);
            List<String> groups = new ArrayList<>();
            if (cm.getSecurityGroupVids() != null) {
                // For example, "a, ,b" splits into "a", " " and "b". The blank entry is skipped,
                // the others are trimmed, and vids that do not resolve to a SecurityGroup are
                // dropped.
                for (String vid : cm.getSecurityGroupVids().split(",")) {
                    if (!vid.isBlank() && InventoryUtils.get(gr, vid.trim()) instanceof SecurityGroup group) {
                        groups.add(group.getGroupId());
                    }
                }
            }
            // The list may be empty when no group resolves.
            nic.setSecurityGroupIds(groups);
            nic.setPrivateIpAddress(cm.getPrimaryIp());
            nics.add(nic);
        }
        return nics;
    }

    /**
     * Returns null whenever it does not throw. A finished state of another type, or a missing or
     * empty instance id, is accepted only when the run was stopped; otherwise it fails.
     */
    @Override
    protected String accountRecoveredMachine(FinishedJobStateInfo lastState, SourceObject sourceObject, boolean stopped)
            throws JobRunnerException {
        String instanceId = lastState instanceof AwsEc2TapeBackupRecoveryFinishedJobStateInfo finished ? finished.getRecoveredInstanceId() : null;
        if (instanceId == null || instanceId.isEmpty()) {
            if (stopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "recovered instance"));
        }
        try {
            // The region comes from the object's target location vid. A missing region or unknown
            // instance fails the same way as a missing instance.
            Region region = awsInstanceJobService.getRegion(sourceObject.getTargetLuVid());
            Ec2Instance instance = region == null ? null : awsInstanceJobService.accountInstance(region, instanceId);
            if (instance == null) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", instanceId));
            }
            String instanceVid = InventoryTypeService.toVid(instance);
            // The write block saves its own reattached copy, so the caller's object is updated
            // separately just after.
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(instanceVid);
                local.applyEditChanges();
                gr.save(local);
            });
            sourceObject.setTargetVid(instanceVid);
            return null;
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Before the plugin job is closed it names the instance recorded as the job object's target.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // This applies only when the last plugin job is a tape recovery job and an object is
        // given. The stored target vid is read, which accountRecoveredMachine may just have set.
        if (getLastPluginJob() instanceof AwsEc2TapeBackupRecoveryJob pluginJob && sourceObject != null) {
            SourceObject local = gr.reattach(sourceObject);
            Object target = local.getTargetVid() == null ? null : InventoryUtils.get(gr, local.getTargetVid());
            if (target instanceof Ec2Instance instance) {
                pluginJob.setTargetVm(new InstanceInfo().setInstanceId(instance.getInstanceId()).setInstanceName(instance.getName()));
            }
        }
        // The base close runs in every case, after the target has been copied.
        super.closeLastPluginCall(sourceObject);
    }
}
