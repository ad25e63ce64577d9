/*
 * Builds the plugin request for each tape pass and records the recovered VM. The inherited
 * AbstractRecoveryTapeBackupDataCopy supplies the pass (request, savepoint, cartridge,
 * transporters, position in the chain, bandwidth limit) and calls the overridden preparePluginCall
 * and accountRecoveredMachine. The target VM, cluster and container come from
 * NutanixRecoveryTargetService, as in the repository recovery, so only the source side differs:
 * the cartridge's data storage and the savepoint's internal identifier take the repository's
 * place. closeLastPluginCall writes the object's current target VM into the last plugin job before
 * the inherited close.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixTapeBackupRecoveryJob;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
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

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers a Nutanix AHV VM from its backup on tape onto a Nutanix cluster, one savepoint of the chain a plugin call
 * (see {@link AbstractRecoveryTapeBackupDataCopy}): the plugin reads the savepoint from the current cartridge through
 * the selected transporters into the VM the job object targets, or into a new VM named as the job says, in the
 * storage container the object names. After the last savepoint the VM the plugin reports becomes the object's
 * target. An encrypted savepoint without its password raises an alarm and is not retried.
 */
@Component(RecoveryTapeBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractRecoveryTapeBackupDataCopy {

    /**
     * Differs from the repository recovery's bean name, so both beans can be registered side by
     * side.
     */
    public static final String BEAN_NAME = "NutanixRecoveryTapeBackupDataCopy";

    @Autowired
    private NutanixRecoveryTargetService recoveryTargetService;

    @Override
    protected ExecuteJobRequest preparePluginCall(TapePass pass) throws Exception {
        // Reattached to this read session so that its job, options and ids can be read.
        SourceObject jobObject = gr.reattach(pass.request().getContext().getSourceObject());
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // Each pass checks the encryption of its own savepoint, so a chain with a later savepoint
        // that lacks its password fails at that pass, raises the alarm and is not retried.
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(pass.savepoint(),
                jobObject.getEncryptionPasswordId());
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // The source and target transporters are checked for compatibility only when the savepoint
        // is encrypted.
        if (encryption.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, pass.sourceTransporter(), pass.targetTransporter());
        }
        // With no target VM, the cluster must come from the object's target location. With
        // neither, the object fails without retry.
        VirtualMachine targetVm = recoveryTargetService.getTargetVm(jobObject);
        NutanixCluster cluster = recoveryTargetService.getTargetCluster(jobObject, targetVm);
        if (cluster == null) {
            throw new JobActionException(Lang.get("services.inventory.cannot.find", "target cluster of " + sourceItem.getName()), false);
        }
        // An existing target VM keeps its own name. Otherwise the name is built from the job type,
        // the naming option, the source name and the object's target name.
        String targetVmName = targetVm != null ? targetVm.getName()
                : jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());
        // The start comes from the parent run's statistics. It falls back to now below and is
        // converted to the job's timezone.
        DateTime started = pass.request().getParentContext().getJobRunStatistics().getJobStarted();
        // The single, last and next savepoint values and the bandwidth limit are copied from the
        // pass unchanged, so the position in the chain is decided by the base class, not here.
        NutanixTapeBackupRecoveryJob pluginJob = new NutanixTapeBackupRecoveryJob()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(started != null ? started : DatetimeUtils.getCurrentDatetime(), job.resolveTimezone()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, pass.sourceTransporter()))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, pass.targetTransporter()))
                .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(pass.cartridge()))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(pass.savepoint().getUuid())
                .setInternalSourceIdentifier(pass.savepoint().getInternalSavepointIdentifier())
                .setBackupEncryptionInfo(encryption)
                .setSingleRecoveryPoint(pass.singleSavepoint())
                .setLastRecoveryPoint(pass.lastRecoveryPoint())
                .setNextSavepoint(pass.nextSavepoint())
                .setTargetCluster(NutanixRecoveryTargetService.toPluginCluster(cluster))
                .setTargetStorageContainer(recoveryTargetService.getTargetStorageContainer(jobObject))
                .setTargetVm(targetVm == null ? null : new JobObjectInfo(targetVm.getUuid(), targetVm.getName()))
                .setTargetVmName(targetVmName)
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setBandwidthLimit(pass.bandwidthLimit());
        // The object's stored custom state is passed into each pass's plugin job.
        pluginJob.setCustomState(jobObject.getCustomState());
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName,
                        accountInfo, pass.request().getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo))
                .setJobStopListener(getPluginStopListener());
    }

    /**
     * Always returns null; the VM is recorded through the target service, not through the return
     * value.
     */
    @Override
    protected String accountRecoveredMachine(FinishedJobStateInfo lastState, SourceObject sourceObject, boolean stopped)
            throws JobRunnerException {
        // Only a Nutanix finished state carries the recovered VM id. Any other state records
        // nothing.
        if (lastState instanceof NutanixBackupRecoveryFinishedJobStateInfo finished) {
            recoveryTargetService.accountRecoveredVm(finished.getRecoveredVmIdentifier(), sourceObject, stopped);
        }
        return null;
    }

    /**
     * The plugin job is closed with the VM the object now targets.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Before the inherited close, the plugin job's target VM is set to the VM the object now
        // targets. This is skipped when the last plugin job is of another type or absent.
        if (getLastPluginJob() instanceof NutanixTapeBackupRecoveryJob recoveryJob && sourceObject != null) {
            try {
                gr.read(() -> {
                    VirtualMachine vm = recoveryTargetService.getTargetVm(gr.reattach(sourceObject));
                    if (vm != null) {
                        recoveryJob.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                    }
                });
            } catch (Exception e) {
                // A failure to read the target is only reported, so the inherited close still
                // runs.
                alerter.error(e);
            }
        }
        super.closeLastPluginCall(sourceObject);
    }
}
