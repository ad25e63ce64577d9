/*
 * Holds the fixed values that MigratePluginEventIntegration needs to build a backup migration
 * event. These are the savepoint, backup object, HvType, transporters, activity, target name and
 * target storage VID. All fields are final and set once in the constructor. The EventParameters
 * getters for the job, source object, job execution and the other VIDs and names not held here
 * return null.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class MigrateEventParameters implements EventParameters {

    /**
     * The fields are protected, so subclasses can read the values directly.
     */
    protected final Savepoint savepoint;
    protected final BackupObject backupObject;
    protected final CommonConstants.HvType hvType;
    protected final TransporterHost sourceTransporter;
    protected final TransporterHost targetTransporter;
    protected final EventConstants.ACTIVITY activity;
    protected final String targetName;
    protected final JobEventRestriction jobEventRestriction;
    protected final String targetStorageVid;

    /**
     * This shorter form passes a null JobEventRestriction, which getJobEventRestriction then
     * returns.
     */
    public MigrateEventParameters(CommonConstants.HvType hvType, Savepoint savepoint, BackupObject backupObject, String targetStorageVid,
                                  TransporterHost sourceTransporter, TransporterHost targetTransporter, EventConstants.ACTIVITY activity,
                                  String targetName) {
        this(hvType, savepoint, backupObject, targetStorageVid, sourceTransporter, targetTransporter, activity,
                targetName, null);
    }

    /**
     * No argument is checked; nulls are stored as given.
     */
    public MigrateEventParameters(CommonConstants.HvType hvType, Savepoint savepoint, BackupObject backupObject, String targetStorageVid,
                                  TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                  EventConstants.ACTIVITY activity, String targetName, JobEventRestriction jobEventRestriction) {
        this.hvType = hvType;
        this.targetStorageVid = targetStorageVid;
        this.savepoint = savepoint;
        this.backupObject= backupObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.activity = activity;
        this.targetName = targetName;
        this.jobEventRestriction = jobEventRestriction;
    }

    /**
     * @see com.company.product.services.plugin.core.integration.call.EventParameters#getJobActivity()
     */
    @Override
    public EventConstants.ACTIVITY getJobActivity() {
        return activity;
    }

    /**
     * @see com.company.product.services.plugin.core.integration.call.EventParameters#getSourceTransporter()
     */
    @Override
    public TransporterHost getSourceTransporter() {
        return sourceTransporter;
    }

    /**
     * @see com.company.product.services.plugin.core.integration.call.EventParameters#getTargetTransporter()
     */
    @Override
    public TransporterHost getTargetTransporter() {
        return targetTransporter;
    }

    /**
     * This getter and the others that return a literal null do so whatever the constructor
     * received, so callers reading them through EventParameters must handle null.
     */
    @Override
    public Job getJob() {
        return null;
    }

    @Override
    public SourceObject getSourceObject() {
        return null;
    }

    @Override
    public JobExecution getJobExecution() {
        return null;
    }

    @Override
    public String getSourceVid() {
        return null;
    }

    @Override
    public String getTargetVid() {
        return null;
    }

    @Override
    public String getTargetCurrentName() {
        return null;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public String getResolvedTargetName() {
        return null;
    }

    /**
     * MigratePluginEventIntegration looks up the target repository in the inventory with this
     * value when a hint names the TARGET role.
     */
    @Override
    public String getTargetStorageVid() {
        return targetStorageVid;
    }

    @Override
    public String getSourceStorageVid() {
        return null;
    }

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    @Override
    public JobEventRestriction getJobEventRestriction() {
        return jobEventRestriction;
    }

    /**
     * A null savepoint makes MigratePluginEventIntegration create no event, since the repository
     * for every event is read from it.
     */
    public Savepoint getSavepoint(){
        return savepoint;
    }

    /**
     * The integration passes this object through gr.reattach before placing it in an event.
     */
    public BackupObject getBackupObject() {
        return backupObject;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Names are printed for the backup object and transporters, with null for any that is
        // absent. Savepoint, HvType and targetStorageVid are left out.
        return "MigrateEventParameters{" +
                ", BackupObject=" + (backupObject == null? null : backupObject.getName()) +
                ", sourceTransporter=" + (sourceTransporter == null ? null : sourceTransporter.getName()) +
                ", targetTransporter=" + (targetTransporter == null ? null : targetTransporter.getName()) +
                ", activity=" + activity +
                ", targetName=" + targetName +
                ", jobEventRestriction=" + jobEventRestriction +
                "}";
    }

}
