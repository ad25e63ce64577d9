/*
 * Builds one plugin call per savepoint pass of a tape recovery onto a Proxmox VE node and records
 * the recovered VM once the plugin reports it. preparePluginCall checks the savepoint's
 * encryption, resolves the target VM, node, storage and pool, and packs them with the pass's chain
 * flags and transporters into a ProxmoxTapeBackupRecoveryJob. accountRecoveredMachine maps the
 * reported VM id to an inventory VM on the target node's server, refreshing that server's
 * discovery item once if needed, and saves it as the object's target. closeLastPluginCall then
 * writes that target into the last plugin job before the base class closes it.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.ProxmoxBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.ProxmoxTapeBackupRecoveryJob;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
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
 * Recovers a Proxmox VE VM from its backup on tape onto a Proxmox VE node, one savepoint of the chain a plugin call
 * (see {@link AbstractRecoveryTapeBackupDataCopy}): the plugin reads the savepoint from the current cartridge through
 * the selected transporters into the VM the job object targets, or into a new VM named as the job says on the node
 * the object targets, its disks on the storage the object names. After the last savepoint the VM the plugin reports
 * (its VM id on that server) becomes the object's target, the server's discovery item refreshed when the inventory
 * does not know it yet. An encrypted savepoint without its password raises an alarm and is not retried.
 */
@Component(RecoveryTapeBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractRecoveryTapeBackupDataCopy {

    public static final String BEAN_NAME = "ProxmoxRecoveryTapeBackupDataCopy";

    /**
     * Used only in accountRecoveredMachine, for the single refresh when the recovered VM is not
     * yet in the inventory.
     */
    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    /**
     * Called once per pass; the pass supplies the savepoint, cartridge, transporters, chain flags
     * and bandwidth limit.
     */
    @Override
    protected ExecuteJobRequest preparePluginCall(TapePass pass) throws Exception {
        SourceObject jobObject = gr.reattach(pass.request().getContext().getSourceObject());
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // Unlike the flash boot, the password id comes from the source object, not from the job
        // options.
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(pass.savepoint(),
                jobObject.getEncryptionPasswordId());
        // The missing-password case alarms before the plugin is called, so no cartridge data is
        // read for this pass.
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Both the source and the target transporter of the pass are checked, only for encrypted
        // savepoints.
        if (encryption.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, pass.sourceTransporter(), pass.targetTransporter());
        }

        VirtualMachine targetVm = getTargetVm(jobObject);
        // An explicit target node wins; otherwise the node of the targeted VM is used, and with
        // neither the pass fails.
        ProxmoxHost targetHost = getTargetHost(jobObject, targetVm);
        if (targetHost == null) {
            throw new JobActionException(Lang.get("services.inventory.cannot.find", "target node of " + sourceItem.getName()), false);
        }
        ProxmoxDiscoveryItem di = targetHost.getDiscoveryItem();
        // Stays null when no storage vid is set; a vid that resolves to something other than a
        // ProxmoxStorage also sends no storage name.
        Object storage = jobObject.getTargetStorageVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetStorageVid());
        // An existing target VM keeps its own name; only a new VM gets a name generated from the
        // naming options.
        String targetVmName = targetVm != null ? targetVm.getName()
                : jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());
        // The job run's start time from the parent context; when that is null, the current time is
        // used.
        DateTime started = pass.request().getParentContext().getJobRunStatistics().getJobStarted();

        // Every pass carries a fresh UUID and the single, last and next savepoint flags of its
        // position in the chain, so the plugin can tell the first, middle and final restores
        // apart.
        ProxmoxTapeBackupRecoveryJob pluginJob = new ProxmoxTapeBackupRecoveryJob()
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
                .setTargetHostInfo(new ProxmoxHypervisorHostInfo(targetHost.getName(), targetHost.getHostNameOrIp(), di.getPort(),
                        di.getUsername(), di.getPassword()))
                .setTargetNode(targetHost.getApiHostId())
                .setTargetStorage(storage instanceof ProxmoxStorage s ? s.getName() : null)
                .setTargetPool(InventoryUtils.get(gr, jobObject.getTargetPoolVid()) instanceof ProxmoxPool pool ? pool.getName() : null)
                .setTargetVm(targetVm == null ? null : new JobObjectInfo(String.valueOf(targetVm.getVmId()), targetVm.getName()))
                .setTargetVmName(targetVmName)
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setBandwidthLimit(pass.bandwidthLimit());
        // The stored custom state goes with every pass; the custom state listener below is built
        // on the same object.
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
     * Null when no target vid is set or when it resolves to anything other than a VirtualMachine.
     */
    private VirtualMachine getTargetVm(SourceObject jobObject) {
        return jobObject.getTargetVid() != null && InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
    }

    /**
     * The node the object targets, else the node of the VM the object targets.
     */
    private ProxmoxHost getTargetHost(SourceObject jobObject, VirtualMachine targetVm) {
        // Example: with a node vid set the node is returned even if a VM is also targeted; with no
        // node vid but a target VM on some node, that VM's node is used.
        Object targetLu = jobObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetLuVid());
        if (targetLu instanceof ProxmoxHost host) {
            return host;
        }
        return targetVm == null ? null : targetVm.getHost();
    }

    /**
     * The VM of the target node's server that has the VM id the plugin reported.
     */
    private VirtualMachine findVm(ProxmoxDiscoveryItem di, String vmId) throws Exception {
        // Matches the numeric VM id only among VMs whose discovery item has di's id, since the
        // same id can exist on other servers; the first match wins.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.getMultipleByAttribute(VirtualMachine.class, null, "vmId", Long.valueOf(vmId)).stream()
                        .filter(vm -> vm.getDiscoveryItem() != null && di.getId().equals(vm.getDiscoveryItem().getId()))
                        .findFirst().orElse(null);
            }
        });
    }

    /**
     * Returns null on every path that does not throw.
     */
    @Override
    protected String accountRecoveredMachine(FinishedJobStateInfo lastState, SourceObject sourceObject, boolean stopped)
            throws JobRunnerException {
        // Other finished state types are ignored and nothing is recorded.
        if (!(lastState instanceof ProxmoxBackupRecoveryFinishedJobStateInfo finished)) {
            return null;
        }
        String vmId = finished.getRecoveredVmIdentifier();
        // A missing VM id is accepted only for a stopped run; otherwise the recovery fails.
        if (vmId == null) {
            if (stopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "recovered VM of " + sourceObject.getSourceVid()));
        }
        try {
            // The target host is resolved again from the object as it is now, through the same
            // node-else-VM rule as preparePluginCall.
            ProxmoxDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    SourceObject local = gr.reattach(sourceObject);
                    ProxmoxHost host = getTargetHost(local, getTargetVm(local));
                    ProxmoxDiscoveryItem item = host == null ? null : host.getDiscoveryItem();
                    // loaded here: the refresh reads it after this session closed
                    gr.initialize(item);
                    return (T) item;
                }
            });
            if (di == null) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "target node of " + sourceObject.getSourceVid()));
            }
            // A non-numeric VM id throws here and is wrapped by the final catch.
            VirtualMachine vm = findVm(di, vmId);
            if (vm == null) {
                // discovers the VMs the server has now, the recovered one among them
                proxmoxDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                vm = findVm(di, vmId);
            }
            if (vm == null) {
                // Still unknown after one refresh; the message names the VM id and the server's
                // discovery item.
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "VM " + vmId + " of " + di.getName()));
            }
            String vmVid = InventoryTypeService.toVid(vm);
            // Target vid and pending edit changes are saved together in one write.
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(vmVid);
                local.applyEditChanges();
                gr.save(local);
            });
            // The caller's own instance is updated too, so code still holding it sees the new
            // target without reloading.
            sourceObject.setTargetVid(vmVid);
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
        // Skipped when the last plugin job is of another type or no source object is given; super
        // is still called.
        if (getLastPluginJob() instanceof ProxmoxTapeBackupRecoveryJob recoveryJob && sourceObject != null) {
            try {
                gr.read(() -> {
                    VirtualMachine vm = getTargetVm(gr.reattach(sourceObject));
                    if (vm != null) {
                        recoveryJob.setTargetVm(new JobObjectInfo(String.valueOf(vm.getVmId()), vm.getName()));
                    }
                });
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        super.closeLastPluginCall(sourceObject);
    }
}
