/*
 * Recovers an EC2 instance from a backup object through the AWS plugin. run requires the job
 * object's target LU vid to resolve to a Region. It builds the plugin request in a read
 * transaction: it selects the savepoint, checks encryption, resolves the repository, names and
 * sizes the instance, and maps its network interfaces. After the copy, accountRecoveredInstance
 * takes the reported instance into the inventory and stores it as the job object's target.
 * closeLastPluginCall later reads that target back into the plugin job before the inherited close.
 * Failures keep the retry flag a JobActionException carries; all others are retryable.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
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
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of an EC2 instance recovery from a backup: the plugin launches an instance from
 * the selected savepoint (the latest when none is selected) in the job object's target region,
 * with the name, instance type and network interfaces (subnet, availability zone, security
 * groups, private IP) the job object maps; an instance recovered before is written over. The
 * instance it reports is taken into the inventory as the job object's target.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "AwsRecoveryBackupDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * Job objects here are backup objects: the source vid names the backup, and the target vid
     * names an earlier recovered instance, if any.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    private AwsInstanceJobService awsInstanceJobService;

    @Autowired
    private SavepointService savepointService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            // A target LU that is missing or is not a Region fails without retry, before any
            // plugin call.
            Object targetLu = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            if (!(targetLu instanceof Region region)) {
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", sourceObject.getTargetLuVid()))
                        .setCanRetry(false);
            }
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            JobService pluginJobService = holder.getJobService(CommonConstants.HvType.AWS);
            // Unlike the backup copy, missing transporter state does not fail the run here. It
            // only skips the transporter check and leaves the event listener's transporters null.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);

            ExecuteJobRequest pluginRequest = awsInstanceJobService.read(() -> preparePluginCall(request, job, region, transporters));
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            RunJobObjectActionResponse response = createResponse(copyResponse);
            if (response.isOk() || response.isStopped()) {
                // A stopped run is also accounted, since an instance may have been launched before
                // the stop.
                accountRecoveredInstance(copyResponse, sourceObject, region, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // A JobActionException keeps its own retry flag; any other throwable is retryable. For
            // example, the missing encryption password thrown in preparePluginCall carries false,
            // so the run is not retried.
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    /**
     * Relative weights: the copy counts 100, and its post run counts 2.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Before the plugin job is closed it names the instance recorded as the job object's target
     * (the run may have launched it after the job was prepared).
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // This applies only when the last plugin job was a backup recovery job and a source object
        // is given. The job object is reattached because the target vid was written in a separate
        // transaction after the job was built.
        if (getLastPluginJob() instanceof AwsEc2BackupRecoveryJob pluginJob && sourceObject != null) {
            SourceObject local = gr.reattach(sourceObject);
            Object target = local.getTargetVid() == null ? null : InventoryUtils.get(gr, local.getTargetVid());
            // A target that is missing or not an instance leaves the plugin job's target as it was
            // built.
            if (target instanceof Ec2Instance instance) {
                pluginJob.setTargetVm(new InstanceInfo().setInstanceId(instance.getInstanceId()).setInstanceName(instance.getName()));
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * The plugin job of the recovery. Runs in a read transaction.
     */
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, Job job, Region region,
            SelectAndLockTransportersResponse transporters) throws Exception {
        JobObjectRunContext context = request.getContext();
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        Job localJob = gr.reattach(job);
        JobOptions jobOptions = localJob.getJobOptions();
        BackupObject backup = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The savepoint vid is split into a pair whose second part is the id. When it yields no
        // pair, null is passed to the selection.
        Pair<String, Long> savepointInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
        SavepointSelectionResponse selection = savepointService.selectSavepoint(savepointInfo == null ? null : savepointInfo.getTwo(),
                backup, false);
        Savepoint savepoint = selection.getSavepoint();
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint,
                sourceObject.getEncryptionPasswordId());
        // A missing password first raises the alarm event, then stops with a non-retryable
        // JobActionException.
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(localJob, backup, describe(localJob)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is checked only for an encrypted savepoint, and only when
        // transporters were selected.
        if (encryption.isUseBackupEncryption() && transporters != null) {
            validateCompatibleTransporter(localJob, backup, transporters.getSourceTransporter(), transporters.getTargetTransporter());
        }
        BackupRepository repository = getRepository(backup, savepoint);
        Object target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        // An earlier recovered instance is passed only when the target vid still resolves to an
        // Ec2Instance; otherwise the target VM is null.
        Ec2Instance targetInstance = target instanceof Ec2Instance instance ? instance : null;
        // The instance name is derived from the job type, the naming type (null without options),
        // the backup's name and the job object's target name.
        String targetName = jobOperationUtilityService.createTargetObjectName(localJob.getType(),
                jobOptions == null ? null : jobOptions.getNamingType(), backup.getName(), sourceObject.getTargetName());
        // Without a mapped instance type, the default for "hvm" is used.
        String instanceType = sourceObject.getTargetInstanceType() != null ? sourceObject.getTargetInstanceType()
                : AwsUtils.getDefaultInstanceType("hvm");
        Long jobExecutionId = context.getParentContext().getJobExecutionId();
        // With no execution id, the event listener gets a null execution, and the uuid ends in
        // "@null".
        JobExecution jobExecution = jobExecutionId == null ? null : gr.get(JobExecution.class, jobExecutionId);

        AwsEc2BackupRecoveryJob pluginJob = new AwsEc2BackupRecoveryJob()
                .setName(localJob.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + jobExecutionId)
                .setJobStartDate(DatetimeUtils.getCurrentDatetime())
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setSourceBackupObject(new JobObjectInfo(backup.getUuid(), backup.getName()))
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setTargetHostInfo(awsInstanceJobService.toAccountInfo(region))
                .setTargetVm(targetInstance == null ? null
                        : new InstanceInfo().setInstanceId(targetInstance.getInstanceId()).setInstanceName(targetInstance.getName()))
                .setTargetInstanceName(targetName)
                .setTargetInstanceType(instanceType)
                .setNetworkInterfaces(createNetworkInterfaces(sourceObject));
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The event listener gets the repository's vid, which may be a federated member's.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, backup.getName(), targetName, accountInfo,
                        request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                        alerter, accountInfo, localJob, jobExecution, sourceObject,
                        transporters == null ? null : transporters.getSourceTransporter(),
                        transporters == null ? null : transporters.getTargetTransporter(),
                        InventoryTypeService.toVid(repository), null));
    }

    /**
     * The repository holding the savepoint: the backup's, or the member of a federated one that
     * stores it.
     */
    private BackupRepository getRepository(BackupObject backup, Savepoint savepoint) {
        // For a federated repository, the savepoint's actual repository id picks the member that
        // stores it. If that id is null, or the repository is not federated, the backup's own
        // repository is used, which may be null.
        BackupRepository repository = backup.getRepository();
        if (repository != null && repository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
            repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        return repository;
    }

    /**
     * One interface for each network mapping of the job object that is not skipped: its subnet,
     * availability zone, security groups (comma separated vids) and private IP.
     */
    private List<NicInfo> createNetworkInterfaces(SourceObject sourceObject) {
        List<NicInfo> nics = new ArrayList<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            // Mappings that are skipped, have no target, or target something other than a Subnet
            // add no interface.
            if (cm.isSkipped() || cm.getTargetVid() == null || !(InventoryUtils.get(gr, cm.getTargetVid()) instanceof Subnet subnet)) {
                continue;
            }
            NicInfo nic = new NicInfo();
            nic.setSubnetId(subnet.getSubnetId());
            Object zone = cm.getAvailabilityZoneVid() == null ? null : InventoryUtils.get(gr, cm.getAvailabilityZoneVid());
            // The zone's name is passed as the availability zone id. A missing or non-zone vid
            // leaves it null, which also decides how the groups below are passed.
            nic.setAvailabilityZoneId(zone instanceof AvailabilityZone az ? az.getName() : null);
            List<String> groups = new ArrayList<>();
            if (cm.getSecurityGroupVids() != null) {
                // Entries are split on commas, blank ones are skipped and the rest trimmed. For
                // example, "a, ,b" looks up "a" and "b". An entry that does not resolve to a
                // SecurityGroup is left out.
                for (String vid : cm.getSecurityGroupVids().split(",")) {
                    if (!vid.isBlank() && InventoryUtils.get(gr, vid.trim()) instanceof SecurityGroup group) {
                        // EC2 takes the groups of an instance placed in a zone by name (AwsUtils.runEc2Instance)
                        groups.add(nic.getAvailabilityZoneId() != null ? group.getName() : group.getGroupId());
                    }
                }
            }
            // A mapping with no resolvable groups gets an empty list, not null.
            nic.setSecurityGroupIds(groups);
            // The primary IP is passed as is and may be null.
            nic.setPrivateIpAddress(cm.getPrimaryIp());
            nics.add(nic);
        }
        return nics;
    }

    /**
     * Takes the instance the plugin reported into the inventory as the job object's target. A run
     * stopped before an instance was launched records nothing; a finished one without an instance
     * is an error.
     */
    private void accountRecoveredInstance(RunDataCopyResponse copyResponse, SourceObject sourceObject, Region region, boolean stopped)
            throws JobRunnerException {
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        // Only the finished recovery state carries an instance id. Any other state, a null id or
        // an empty id counts as no instance.
        String instanceId = lastState instanceof AwsEc2BackupRecoveryFinishedJobStateInfo finished ? finished.getRecoveredInstanceId() : null;
        if (instanceId == null || instanceId.isEmpty()) {
            if (stopped) {
                return;
            }
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "recovered instance"));
        }
        try {
            // A null result means the instance was not found in the target region. It becomes a
            // JobRunnerException naming the id.
            Ec2Instance instance = awsInstanceJobService.accountInstance(region, instanceId);
            if (instance == null) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", instanceId));
            }
            String instanceVid = InventoryTypeService.toVid(instance);
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(instanceVid);
                // Edit changes are applied before saving the job object with its new target.
                local.applyEditChanges();
                gr.save(local);
            });
            // The caller's detached copy gets the target as well, so later steps of this run see
            // it without reloading.
            sourceObject.setTargetVid(instanceVid);
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }
}
