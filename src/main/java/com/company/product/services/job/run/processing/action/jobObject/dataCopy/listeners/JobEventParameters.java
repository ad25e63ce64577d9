package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * An implementation of {@link EventParameters}.
 */
public class JobEventParameters implements EventParameters {

    /**
     * The job that produced the event
     */
    protected final Job job;

    /**
     * The job execution
     */
    protected final JobExecution jobExecution;

    /**
     * The source object that produced the event
     */
    protected final SourceObject sourceObject;

    /**
     * The hypervisor type
     */
    protected final HvType hvType;

    /**
     * The source transporter host
     */
    protected final TransporterHost sourceTransporter;

    /**
     * The target transporter host
     */
    protected final TransporterHost targetTransporter;

    /**
     * the vid of the target storage object
     */
    protected final String targetStorageVid;

    /**
     * the vid of the source storage object
     */
    protected final String sourceStorageVid;

    /**
     * The job activity that produced the job event
     */
    protected final ACTIVITY activity;

    /**
     * the target object resolved name if any
     */
    protected final String targetName;

    /**
     * The {@link JobEventRestriction} which restricted this job event to be created, if any.
     */
    protected final JobEventRestriction jobEventRestriction;

    /**
     * Same as the full constructor, with no event restriction.
     */
    public JobEventParameters(Job job, JobExecution jobExecution, HvType hvType, SourceObject sourceObject, TransporterHost sourceTransporter,
        TransporterHost targetTransporter, ACTIVITY activity, String targetName, String sourceStorageVid, String targetStorageVid) {
        // The source storage vid comes before the target storage vid in both constructors. Both
        // are strings, so swapped arguments still compile.
        this(job, jobExecution, hvType, sourceObject, sourceTransporter, targetTransporter, activity, targetName, null, sourceStorageVid,
            targetStorageVid);
    }

    public JobEventParameters(Job job, JobExecution jobExecution, HvType hvType, SourceObject sourceObject, TransporterHost sourceTransporter,
        TransporterHost targetTransporter, ACTIVITY activity, String targetName, JobEventRestriction jobEventRestriction, String sourceStorageVid,
        String targetStorageVid) {
        this.job = job;
        this.jobExecution = jobExecution;
        this.hvType = hvType;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.activity = activity;
        this.targetName = targetName;
        this.jobEventRestriction = jobEventRestriction;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    /**
     * Returns job activity that produces the job event
     *
     * @return job activity
     */
    @Override
    public EventConstants.ACTIVITY getJobActivity() {
        return this.activity;
    }

    /**
     * Returns the source transporter host
     *
     * @return source transporter host
     */
    @Override
    public TransporterHost getSourceTransporter() {
        return this.sourceTransporter;
    }

    /**
     * Returns the target transporter host
     *
     * @return target transporter host
     */
    @Override
    public TransporterHost getTargetTransporter() {
        return this.targetTransporter;
    }

    /**
     * Returns the job that produced the event
     *
     * @return job
     */
    @Override
    public Job getJob() {
        return this.job;
    }

    /**
     * Returns the source object
     *
     * @return source object
     */
    @Override
    public SourceObject getSourceObject() {
        return this.sourceObject;
    }

    /**
     * Returns the jobExecution
     *
     * @return jobExecution
     */
    @Override
    public JobExecution getJobExecution() {
        return this.jobExecution;
    }

    /**
     * Returns the source vid
     *
     * @return the source vid.
     */
    @Override
    public String getSourceVid() {
        // This getter and the others that read through the source object need it non-null.
        // toString does not.
        return this.sourceObject.getSourceVid();
    }

    /**
     * Returns the target vid
     *
     * @return the target vid.
     */
    @Override
    public String getTargetVid() {
        return this.sourceObject.getTargetVid();
    }

    /**
     * Returns the current target resolved name if any
     *
     * @return the current target resolved name.
     */
    @Override
    public String getTargetCurrentName() {
        return this.sourceObject.getTargetCurrentName();
    }

    @Override
    public String getTargetName() {
        // Returns the name given to the constructor, which can differ from getResolvedTargetName,
        // since that one reads from the source object.
        return this.targetName;
    }

    /**
     * Returns the resolved target name if any
     *
     * @return the resolved target name.
     */
    @Override
    public String getResolvedTargetName() {
        return this.sourceObject.getTargetName();
    }

    /**
     * Returns the vid of the target storage, falling back to the one of the source object.
     *
     * @return the vid of the target storage.
     */
    @Override
    public String getTargetStorageVid() {
        // The fallback applies only to null; an empty vid passed in is returned as is. Example:
        // constructor got null and the source object holds "X", so "X" is returned.
        return this.targetStorageVid != null ? this.targetStorageVid : this.sourceObject.getTargetStorageVid();
    }

    /**
     * Returns the vid of the source storage object
     *
     * @return {@link String} the vid of the source storage object
     */
    @Override
    public String getSourceStorageVid() {
        // No fallback to the source object here, unlike the target storage vid.
        return this.sourceStorageVid;
    }

    /**
     * Returns the vid of the target LU.
     *
     * @return the vid of the target LU.
     */
    @Override
    public String getTargetLuVid() {
        return this.sourceObject.getTargetLuVid();
    }

    /**
     * Returns the hypervisor type in which the job event was produced
     *
     * @return the hypervisor type.
     */
    @Override
    public HvType getHvType() {
        return this.hvType;
    }

    /**
     * Returns the {@link JobEventRestriction} which restricted this job event to be created, if any.
     *
     * @return the {@link JobEventRestriction} which restricted this job event to be created, if any.
     */
    @Override
    public JobEventRestriction getJobEventRestriction() {
        return this.jobEventRestriction;
    }

    /**
     * The toString for this implementation.
     *
     * @return the string.
     */
    @Override
    public String toString() {
        // Prints names and vids instead of whole objects, and checks each reference for null, so
        // partly filled parameters print too. The job execution and hvType are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("JobEventParameters{");
        sb.append("job=").append(this.job == null ? null : this.job.getName());
        sb.append(", SourceObject=").append(this.sourceObject == null ? null : this.sourceObject.getSourceVid());
        sb.append(", sourceTransporter=").append(this.sourceTransporter == null ? null : this.sourceTransporter.getName());
        sb.append(", targetTransporter=").append(this.targetTransporter == null ? null : this.targetTransporter.getName());
        sb.append(", activity=").append(this.activity);
        sb.append(", targetName=").append(this.targetName);
        sb.append(", sourceStorageVid=").append(this.sourceStorageVid);
        sb.append(", targetStorageVid=").append(this.targetStorageVid);
        sb.append(", jobEventRestriction=").append(this.jobEventRestriction);
        sb.append('}');
        return sb.toString();
    }
}
