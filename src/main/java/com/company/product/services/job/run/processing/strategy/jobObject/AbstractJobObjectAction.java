package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the job object actions: the job alerter, the resolver and the activity the action
 * reports under.
 */
public abstract class AbstractJobObjectAction implements JobObjectAction {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    protected EventConstants.ACTIVITY activity;

    /**
     * Stopped when this action is told to stop, or when the stop listener the job object runner
     * set as its parent (the job run's) is stopped.
     */
    private final DefaultStopListener stopListener = new DefaultStopListener();

    @Override
    public void setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    /**
     * Messages are ignored unless the action overrides this.
     */
    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return null;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return null;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    /**
     * Links the action's stop listener to the stop listener of the job object's run.
     */
    public void setParentStopListener(StopListener parentStopListener) {
        stopListener.setParentStopListener(parentStopListener);
    }

    /**
     * Tells a running action of the job object to stop.
     */
    public void stop(Object reason) {
        stopListener.stop(reason);
    }

    /**
     * The storage the job object writes to: the member a federated repository selected for this
     * run, else the job object's target storage.
     */
    protected String getTargetStorageVid(JobObjectRunContext jobObjectRunContext) {
        FederatedBackupState federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
        if (federatedBackupState != null && federatedBackupState.getTargetRepository() != null) {
            return InventoryTypeService.toVid(federatedBackupState.getTargetRepository());
        }
        return jobObjectRunContext.getSourceObject().getTargetStorageVid();
    }

    protected JobTypeDescriptor describe(Job job) {
        return eventRenderingService.describe(activity, job.getHvType());
    }

    protected JobTypeDescriptor describe(Job job, @N String sourceVid) {
        return sourceVid == null ? describe(job) : eventRenderingService.describe(activity, job.getHvType(), sourceVid);
    }

    /**
     * Raises the event as an error alarm of the job execution.
     */
    protected <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Raises the event as a warning of the job execution.
     */
    protected <T extends BasicEvent & JobAware> void notification(T event) {
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Throws when the job's type is not among the supported ones. A null or empty set supports
     * every job type.
     */
    protected void assertSupportedJob(Job job, Set<Job.TYPE> supportedJobTypes) {
        if (supportedJobTypes == null || supportedJobTypes.isEmpty()) {
            return;
        }
        if (!supportedJobTypes.contains(job.getType())) {
            throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
        }
    }

    /**
     * A tape recovery job passes only when it recovers to a VM; other jobs pass.
     */
    protected void assertSupportedRecoveryTapeBackupToVmJob(Job job) {
        if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToVm()) {
            throw new FeatureNotSupportedException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    /**
     * Throws when the source of the job object is not of one of the given inventory types.
     */
    protected void assertSupportedSourceType(SourceObject sourceObject, Set<HasTypeId> supportedTypes) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceObject.getSourceVid());
        for (HasTypeId type : supportedTypes) {
            if (type.equals(typeInfo.getType()) || (type.getTypeUuid() != null && type.getTypeUuid().equals(typeInfo.getTypeUuid()))) {
                return;
            }
        }
        throw new FeatureNotSupportedException("unsupported source type: " + typeInfo.getTypeName());
    }

    /**
     * Throws when the source of the job object is not of the given category of inventory types.
     */
    protected void assertSupportedSourceTypeClass(SourceObject sourceObject, InventoryTypeProvider.TYPE_CLASS typeClass) {
        String vid = sourceObject.getSourceVid();
        boolean supported = switch (typeClass) {
            // a replica that is not among its hypervisor's VM types (an AWS replica AMI) is a virtual machine too
            case VM -> InventoryTypeService.isVm(vid) || (InventoryTypeService.getTypeInfoFromVid(vid) instanceof TypeInfo info
                    && info.getClazz() != null && com.company.product.services.hypervisor.interfaces.VirtualMachine.class.isAssignableFrom(info.getClazz()));
            case VIRTUAL_DISK -> InventoryTypeService.isVirtualDisk(vid);
            case VIRTUAL_NIC -> InventoryTypeService.isVirtualNic(vid);
            case BACKUP -> InventoryTypeService.isBackup(vid);
            case SITE -> InventoryTypeService.isSite(vid);
            case TEAM -> InventoryTypeService.isTeam(vid);
            case STORAGE -> InventoryTypeService.isStorage(vid);
            case MAILBOX -> InventoryTypeService.isMailbox(vid);
            case DRIVE -> InventoryTypeService.isDrive(vid);
            case DISCOVERY_ITEM -> InventoryTypeService.isDiscoveryItem(vid);
            default -> throw new FeatureNotSupportedException("unsupported type class: " + typeClass);
        };
        if (!supported) {
            throw new FeatureNotSupportedException("unsupported source type: " + vid);
        }
    }

    /**
     * What a backup from a storage snapshot knows of the job object's source, or null when the run
     * does not back up from a storage snapshot or this source is not in it.
     */
    protected StorageSnapshotVmInfo getStorageSnapshotVmInfo(JobObjectRunContext jobObjectRunContext) {
        BackupFromStorageSnapshotInfo info = jobObjectRunContext.getParentContext().getActionState(BackupFromStorageSnapshotInfo.class);
        if (info == null || info.getVms() == null) {
            return null;
        }
        return info.getStorageSnapshotVmInfo(jobObjectRunContext.getSourceObject().getSourceVid());
    }

    protected boolean isUsedStorageSnapshot(JobObjectRunContext jobObjectRunContext) {
        return getStorageSnapshotVmInfo(jobObjectRunContext) != null;
    }
}
