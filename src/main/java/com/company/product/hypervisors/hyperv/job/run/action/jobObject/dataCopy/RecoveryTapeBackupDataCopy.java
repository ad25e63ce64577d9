/*
 * Builds the plugin call that restores one tape savepoint into a Hyper-V VM, then records the VM
 * the plugin reports as the job object's target. preparePluginCall checks the savepoint's
 * encryption and picks the target host through getTargetHost. It names the target and assembles a
 * HypervTapeBackupRecoveryJob with progress, custom-state and stop listeners. After the plugin
 * finishes, accountRecoveredMachine looks the reported VM up by UUID, refreshing the target host's
 * discovery item if the inventory lacks it, then saves its vid as the object's target vid.
 * closeLastPluginCall later copies whatever target the object then holds into the last plugin job
 * before the superclass closes it.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervTapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervTapeBackupRecoveryJob;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.AbstractMappingResolver;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
 * Recovers a Hyper-V VM from its backup on tape onto a Hyper-V host, one savepoint of the chain a plugin call
 * (see {@link AbstractRecoveryTapeBackupDataCopy}): the plugin reads the savepoint from the current cartridge through
 * the selected transporters into the VM the job object targets, or into a new VM named as the job says, in the folder
 * the object names. After the last savepoint the VM the plugin reports becomes the object's target (the host's
 * discovery item is refreshed when the inventory does not know it yet). An encrypted savepoint without its password
 * raises an alarm and is not retried.
 */
@Component(RecoveryTapeBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractRecoveryTapeBackupDataCopy {

    /**
     * Name the component is registered under. The prototype scope gives each lookup its own
     * instance, so per-run state kept by the superclass is not shared between runs.
     */
    public static final String BEAN_NAME = "HypervRecoveryTapeBackupDataCopy";

    /**
     * Used only when the recovered VM is not yet in the inventory, to rediscover the target host.
     */
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Override
    protected ExecuteJobRequest preparePluginCall(TapePass pass) throws Exception {
        SourceObject jobObject = gr.reattach(pass.request().getContext().getSourceObject());
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // Encryption is resolved per savepoint with the password the object refers to, so the
        // check below is repeated on every pass of the chain.
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(pass.savepoint(),
                jobObject.getEncryptionPasswordId());
        // The alarm is raised before the throw, so it still goes out even though the exception
        // ends the pass.
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is only checked for encrypted savepoints; unencrypted ones
        // skip it.
        if (encryption.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, pass.sourceTransporter(), pass.targetTransporter());
        }

        // A missing target vid, or one that resolves to something other than a VM, leaves targetVm
        // null, which means the plugin creates a new VM.
        VirtualMachine targetVm = InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
        HypervHost targetHost = getTargetHost(jobObject, targetVm);
        // Without a host, neither the target location nor an existing target VM gave one, so the
        // pass fails with the source's name in the message.
        if (targetHost == null) {
            throw new JobActionException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.target", sourceItem.getName()), false);
        }
        // An existing target keeps its own name. A new one gets a name built from the job type,
        // the naming type, the source name and the object's target name.
        String targetVmName = targetVm != null ? targetVm.getName()
                : jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());
        // The job start time comes from the run statistics. When none is recorded yet, the current
        // time is used instead, and either value is converted to the job's timezone.
        DateTime started = pass.request().getParentContext().getJobRunStatistics().getJobStarted();

        // Each pass gets a fresh random UUID. The single, last and next savepoint flags come from
        // the pass, so the plugin knows where this savepoint sits in the chain.
        HypervTapeBackupRecoveryJob pluginJob = new HypervTapeBackupRecoveryJob()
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
                .setTargetHost(targetHost.getName())
                .setTargetPath(jobObject.getTargetStoragePath())
                .setTargetVm(targetVm == null ? null : new JobObjectInfo(targetVm.getUuid(), targetVm.getName()))
                .setTargetVmName(targetVmName)
                .setVnicMapping(dataCopyProcessingService.createNicMappingForRecovery(jobObject, null, new AbstractMappingResolver() { }))
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setBandwidthLimit(pass.bandwidthLimit());
        // The object's stored custom state goes to the plugin, and the custom-state listener built
        // below is given the same object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // The same system account is given to both listeners.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName,
                        accountInfo, pass.request().getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo))
                .setJobStopListener(getPluginStopListener());
    }

    /**
     * The host of the object's target location (a host, or a folder of a host), else the host of the VM the object
     * targets.
     */
    private HypervHost getTargetHost(SourceObject jobObject, VirtualMachine targetVm) {
        // A null target location vid skips the lookup and falls through to the target VM's host.
        Object targetLu = jobObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetLuVid());
        if (targetLu instanceof HypervHost host) {
            return host;
        }
        if (targetLu instanceof Path path) {
            return path.getHost();
        }
        // Null when the target location is neither a host nor a path and there is no target VM,
        // which preparePluginCall treats as a failure.
        return targetVm == null ? null : targetVm.getHost();
    }

    @Override
    protected String accountRecoveredMachine(FinishedJobStateInfo lastState, SourceObject sourceObject, boolean stopped)
            throws JobRunnerException {
        // Any other finished-state type is ignored, and the object's target is left as it was.
        if (!(lastState instanceof HypervTapeBackupRecoveryFinishedJobStateInfo finished)) {
            return null;
        }
        String vmUuid = finished.getRecoveredVmIdentifier();
        // A missing VM UUID is tolerated only on a stopped run; otherwise it is an error naming
        // the source vid.
        if (vmUuid == null) {
            if (stopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.recovery.no.vm", String.valueOf(sourceObject.getSourceVid())));
        }
        try {
            VirtualMachine vm = gr.getByUuid(VirtualMachine.class, vmUuid);
            // An unknown UUID usually means the VM is newer than the last discovery, so the target
            // host's discovery item is fetched in a read and refreshed.
            if (vm == null) {
                HypervDiscoveryItem targetDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        // The object is reattached inside this read, because its target vid and
                        // location must be resolved in the same session as the host lookup.
                        SourceObject local = gr.reattach(sourceObject);
                        VirtualMachine targetVm = InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine v ? v : null;
                        HypervHost host = getTargetHost(local, targetVm);
                        HypervDiscoveryItem di = host == null ? null : host.getDiscoveryItem();
                        // loaded here: the refresh reads it after this session closed
                        gr.initialize(di);
                        return (T) di;
                    }
                });
                // When no host can be resolved, there is no refresh and the second lookup is
                // skipped, so the error below follows.
                if (targetDi != null) {
                    // discovers the VMs the host has now, the recovered one among them
                    hypervDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(targetDi));
                    vm = gr.getByUuid(VirtualMachine.class, vmUuid);
                }
            }
            // The VM is still unknown after the refresh, so the error names the reported UUID
            // rather than the source vid.
            if (vm == null) {
                throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.recovery.no.vm", vmUuid));
            }
            // The vid is computed before the write, so the write only needs the string.
            String vmVid = InventoryTypeService.toVid(vm);
            // The object is reattached in the write so that the new target vid, the edit changes
            // and the save all apply to the same session's copy.
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(vmVid);
                local.applyEditChanges();
                gr.save(local);
            });
            return null;
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * The plugin job is closed with the VM the object now targets.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Only runs when the last plugin job is a tape recovery job and an object is given. A
        // failed read is reported to the alerter and does not stop the close.
        if (getLastPluginJob() instanceof HypervTapeBackupRecoveryJob recoveryJob && sourceObject != null) {
            try {
                gr.read(() -> {
                    SourceObject local = gr.reattach(sourceObject);
                    if (local.getTargetVid() != null && InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm) {
                        recoveryJob.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                    }
                });
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        // The superclass close runs in every case, including when the target VM could not be
        // applied.
        super.closeLastPluginCall(sourceObject);
    }
}
