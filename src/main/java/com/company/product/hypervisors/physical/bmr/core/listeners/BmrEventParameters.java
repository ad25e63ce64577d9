/*
 * Holds the values that describe one bare metal event, for consumers of the EventParameters
 * interface. Every field is final and is set once by the constructors, so an instance never
 * changes after creation. Of the interface getters, only activity, source VID, target name, source
 * storage VID, hypervisor type and job event restriction return stored values. The others return
 * null. The transporters passed in are exposed only as TransporterHostInfo through the two extra
 * getters, and the session UUID has an extra getter of its own.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Event parameters for bare metal events.
 *
 */
public class BmrEventParameters implements EventParameters {

    /**
     * The session UUID has its own getter but does not appear in toString.
     */
    protected final String sessionUuid;

    protected final String sourceVid;

    protected final CommonConstants.HvType hvType;

    /**
     * Kept as TransporterHostInfo. The interface's getSourceTransporter still returns null.
     */
    protected final TransporterHostInfo sourceTransporter;

    protected final TransporterHostInfo targetTransporter;

    protected final String sourceStorageVid;

    protected final EventConstants.ACTIVITY activity;

    protected final String targetName;

    /**
     * May be null. The shorter constructor always leaves it null.
     */
    protected final JobEventRestriction jobEventRestriction;

    /**
     * Constructor.
     *
     * @param hvType hypervisor type
     * @param sessionUuid session UUID
     * @param sourceVid source VID
     * @param sourceTransporter source transporter
     * @param targetTransporter target transporter
     * @param activity activity
     * @param targetName target name
     * @param sourceStorageVid source storage VID
     */
    public BmrEventParameters(CommonConstants.HvType hvType, String sessionUuid, String sourceVid, TransporterHostInfo sourceTransporter,
                              TransporterHostInfo targetTransporter, EventConstants.ACTIVITY activity, String targetName, String sourceStorageVid) {
        // Delegates with a null job event restriction. Note that sourceStorageVid is the last
        // argument of both constructors, after the restriction in the longer one.
        this(hvType, sessionUuid, sourceVid, sourceTransporter, targetTransporter, activity, targetName, null, sourceStorageVid);
    }

    /**
     * Constructor.
     *
     * @param hvType hypervisor type
     * @param sessionUuid session UUID
     * @param sourceVid source VID
     * @param sourceTransporter source transporter
     * @param targetTransporter target transporter
     * @param activity activity
     * @param targetName target name
     * @param jobEventRestriction job event restriction
     * @param sourceStorageVid source storage VID
     */
    public BmrEventParameters(CommonConstants.HvType hvType, String sessionUuid, String sourceVid, TransporterHostInfo sourceTransporter,
                              TransporterHostInfo targetTransporter, EventConstants.ACTIVITY activity, String targetName, JobEventRestriction jobEventRestriction,
                              String sourceStorageVid) {
        this.hvType = hvType;
        this.sessionUuid = sessionUuid;
        this.sourceVid = sourceVid;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.activity = activity;
        this.targetName = targetName;
        this.jobEventRestriction = jobEventRestriction;
        this.sourceStorageVid = sourceStorageVid;
    }

    public TransporterHostInfo getSourceTransporterInfo() {
        return sourceTransporter;
    }

    public TransporterHostInfo getTargetTransporterInfo() {
        return targetTransporter;
    }

    @Override
    public EventConstants.ACTIVITY getJobActivity() {
        return activity;
    }

    /**
     * Always null, even when a source transporter was given. Callers must use
     * getSourceTransporterInfo to get it.
     */
    @Override
    public TransporterHost getSourceTransporter() {
        return null;
    }

    @Override
    public TransporterHost getTargetTransporter() {
        return null;
    }

    /**
     * This class carries no job, source object or job execution, so these three getters always
     * return null.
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

    public String getSessionUuid() {
        return sessionUuid;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    /**
     * Target VID, current name, resolved name, target storage VID and target LU VID are not
     * stored, so each of these getters returns null.
     */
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

    @Override
    public String getTargetStorageVid() {
        return null;
    }

    @Override
    public String getSourceStorageVid() {
        return sourceStorageVid;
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

    @Override
    public String toString() {
        // Only transporter names are printed, and a missing transporter prints as "null". The
        // session UUID and the hypervisor type are left out.
        return "BmrEventParameters{" +
                "sourceVid=" + sourceVid +
                ", sourceTransporter=" + (sourceTransporter == null ? null : sourceTransporter.getName()) +
                ", targetTransporter=" + (targetTransporter == null ? null : targetTransporter.getName()) +
                ", sourceStorageVid=" + sourceStorageVid +
                ", activity=" + activity +
                ", targetName=" + targetName +
                ", jobEventRestriction=" + jobEventRestriction +
                '}';
    }
}
