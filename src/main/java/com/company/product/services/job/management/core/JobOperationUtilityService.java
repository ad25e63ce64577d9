package com.company.product.services.job.management.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Helpers shared by the job management operations: naming of target objects, the target backups
 * of a job, and the tasks that clean up after a removed job.
 */
@Service
public class JobOperationUtilityService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private BackupService backupService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Name of the object a job creates from a source (replica, recovered VM...):
     * ASIS keeps the source name, USE_FROM_REPLICA_INFO keeps the target's current name when it has
     * one, and APPEND_AFTER (also the default) appends the suffix the settings give for replicas
     * (replication jobs) or recovered VMs (every other job type).
     */
    public String createTargetObjectName(Job.TYPE jobType, JobOptions.NAMING_TYPE namingType, String sourceName,
                                         String currentTargetName) {
        if (namingType == JobOptions.NAMING_TYPE.ASIS) {
            return sourceName;
        }
        if (namingType == JobOptions.NAMING_TYPE.USE_FROM_REPLICA_INFO && StringUtils.isNotEmpty(currentTargetName)) {
            return currentTargetName;
        }
        String suffix = settingsService.getValue(isReplication(jobType)
                ? SettingsConstants.SYSTEM_JOB_REPLICA_VM_SUFFIX
                : SettingsConstants.SYSTEM_JOB_RECOVERED_VM_SUFFIX);
        return StringUtils.defaultString(sourceName) + StringUtils.defaultString(suffix);
    }

    private static boolean isReplication(Job.TYPE jobType) {
        return jobType == Job.TYPE.REPLICATION || jobType == Job.TYPE.REAL_TIME_REPLICATION;
    }

    /**
     * Drops what depends on the custom state (the plugin's change tracking data) of a source
     * object: the verification state built on it goes too, and the next run starts from scratch.
     * The caller clears the custom state itself and saves the object.
     */
    public void cleanupCustomState(Job job, SourceObject sourceObject) {
        alerter.l7info(Options.prefixedBy(job), "services.job.custom.state.cleanup", sourceObject.getSourceVid());
        sourceObject.setVerificationCustomState(null);
    }

    /**
     * Vids of the backup objects the job writes to (targets of its objects and, when asked, of
     * its child objects), without repeats.
     */
    public List<String> collectVidList(Job job, boolean includeChildObjects) {
        Set<String> vids = new LinkedHashSet<>();
        List<SourceObject> objects = new ArrayList<>(job.getObjects());
        if (includeChildObjects && job.getChildObjects() != null) {
            objects.addAll(job.getChildObjects());
        }
        for (SourceObject so : objects) {
            String targetVid = so.getTargetVid();
            if (StringUtils.isNotEmpty(targetVid)
                    && InventoryUtils.is(InventoryTypeService.getTypeInfoFromVid(targetVid), ResourceConstants.TYPE.BACKUP_OBJECT)) {
                vids.add(targetVid);
            }
        }
        return new ArrayList<>(vids);
    }

    /**
     * A task that removes the job's target backups (with their savepoints), or null when the job
     * has none. The vids are collected now, while the job exists; the task runs after the job is
     * gone and skips backups that disappeared meanwhile.
     */
    public TaskClosure createRemovalTaskForJobTargets(Job job, BackupObject.REMOVE_ACTION removeAction) throws Exception {
        final String jobName = job.getName();
        final List<String> targetVids = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) collectVidList(gr.reattach(job), true);
            }
        });
        if (targetVids.isEmpty()) {
            return null;
        }
        return factory -> {
            for (String vid : targetVids) {
                try {
                    BackupObject bo = InventoryUtils.get(gr, vid);
                    if (bo == null) {
                        continue;
                    }
                    alerter.l7info("services.job.remove.target", jobName, bo.getName());
                    backupService.removeBackupObject(new RemoveBackupObjectRequest(removeAction).setBo(bo).setDestroy(true));
                } catch (Throwable t) {
                    // one failed backup must not keep the others
                    alerter.error(t);
                }
            }
        };
    }

    /**
     * A task that cleans up the custom states of the job's objects, or null when none has one.
     */
    public TaskClosure createRemovalTaskForJobCustomStates(Job job) throws Exception {
        final List<SourceObject> withState = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                List<SourceObject> result = new ArrayList<>();
                for (JobObject jo : localJob.getObjects()) {
                    if (jo.getCustomState() != null) {
                        result.add(jo);
                    }
                }
                return (T) result;
            }
        });
        if (withState.isEmpty()) {
            return null;
        }
        return factory -> {
            for (SourceObject so : withState) {
                try {
                    cleanupCustomState(job, so);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        };
    }
}
