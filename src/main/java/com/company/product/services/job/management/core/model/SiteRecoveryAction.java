/*
 * SiteRecoveryAction is a JPA entity for one step in a job's list of recovery actions, and its
 * type decides which of nine nullable one-to-one detail associations holds the per-type settings.
 * getDetails maps the type to the matching detail field. getObjects, addSourceObject,
 * createNewSourceObject, getContainers and getPolicyRuleGroup each call getDetails and delegate to
 * whatever interface the returned object implements; otherwise they fall back to an empty list,
 * null or FeatureNotSupportedException. getHvType and getActivity derive the platform and the
 * event activity from the type alone.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.SiteRecoveryActionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Collections;
import java.util.List;

/**
 * Field access means JPA reads and writes the private fields directly, so getters and setters can
 * hold logic without changing what is persisted.
 */
@Entity
@Table(name = "SiteRecoveryActions")
@Access(AccessType.FIELD)
public class SiteRecoveryAction implements Identifiable, Hierarchical, HasSourceContainers,
                                           HasSourceObjects, HasPolicyRuleGroup {
    /**
     * These strings equal the Java field names type, job, position and uuid, so each must be
     * renamed together with its field.
     */
    public static final String TYPE_FIELD = "type";
    public static final String JOB_FIELD = "job";
    public static final String POSITION_FIELD = "position";
    public static final String UUID_FIELD = "uuid";

    /**
     * getHvType relies on the VMWARE, HYPERV and AWS name prefixes, so a new platform-specific
     * constant needs one of them or it maps to NONE. Any new constant must also be added to
     * getDetails, whose default branch throws.
     */
    public enum TYPE {
        /* Disaster Recovery */
        VMWARE_FAILOVER,
        HYPERV_FAILOVER,
        AWS_FAILOVER,
        VMWARE_FAILBACK,
        HYPERV_FAILBACK,
        AWS_FAILBACK,
        /* VM management */
        VMWARE_START_VM,
        HYPERV_START_VM,
        AWS_START_INSTANCE,
        VMWARE_STOP_VM,
        HYPERV_STOP_VM,
        AWS_STOP_INSTANCE,
        /* Job */
        RUN_JOB,
        STOP_JOB,
        /* Script */
        RUN_SCRIPT,
        /* Storage */
        ATTACH_REPOSITORY,
        DETACH_REPOSITORY,
        /* Email */
        SEND_EMAIL,
        /* Triggers and conditions */
        WAIT,
        CHECK_CONDITION,
        /**
         * getDetails maps this constant to the failover details. getExcludedVid and getActivity do
         * not list it, so for this type they return an empty list and ACTIVITY.NONE.
         */
        VMWARE_REAL_TIME_FAILOVER
    }

    public enum ACTION_MODE {
        TESTING_AND_PRODUCTION,
        TESTING,
        PRODUCTION,
    }

    public enum WAITING_BEHAVIOR {
        WAIT_FOR_COMPLETION,
        START_IMMEDIATELY
    }

    public enum ERROR_HANDLING_MODE {
        STOP,
        CONTINUE
    }

    /**
     * The database assigns the value on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    /**
     * Nothing in this class generates the uuid, so the caller must set it before persisting
     * because the column is not null.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;
    /**
     * Every switch in this class dereferences this field, so an action with a null type makes
     * getDetails, getExcludedVid, getActivity and getHvType throw NullPointerException.
     */
    @Basic
    @Column(name = "type", nullable = false)
    private TYPE type;
    /**
     * The wrapper type allows null in memory, but the column is not null, so a value must be set
     * before flush.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;
    @Basic
    @Column(name = "ActionMode", nullable = false)
    private ACTION_MODE actionMode;
    @Basic
    @Column(name = "WaitingBehavior", nullable = false)
    private WAITING_BEHAVIOR waitingBehavior;
    @Basic
    @Column(name = "ErrorHandlingMode", nullable = false)
    private ERROR_HANDLING_MODE errorHandlingMode;
    /**
     * JobId is neither inserted nor updated through this mapping, so setJob changes only the
     * in-memory reference returned by getJob and getParent. Because loading is lazy, that
     * reference may need an open persistence context to initialise.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", insertable = false, updatable = false)
    private Job job;
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;
    /**
     * Cascade ALL persists, merges and removes the options together with the action. Without
     * orphanRemoval, replacing them through setOptions does not delete the previous row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "OptionsId", nullable = true)
    private JobOptions options;

    /**
     * Detailed information about certain action types.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = true)
    private SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails;
    /**
     * Only the start/stop detail field above has orphanRemoval. Replacing any other detail through
     * its setter leaves the former row in place. getDetails reads only the field matching type, so
     * details stored under another type are ignored by the delegating methods.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryWaitActionDetailsId", nullable = true)
    private SiteRecoveryWaitActionDetails siteRecoveryWaitActionDetails;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryRunStopJobActionDetailsId", nullable = true)
    private SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoverySendEmailActionDetailsId", nullable = true)
    private SiteRecoverySendEmailActionDetails siteRecoverySendEmailActionDetails;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryAttachDetachRepoActionDetailsId", nullable = true)
    private SiteRecoveryAttachDetachRepoActionDetails siteRecoveryAttachDetachRepoActionDetails;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryCheckConditionActionDetailsId", nullable = true)
    private SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryRunScriptActionDetailsId", nullable = true)
    private SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = true)
    private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = true)
    private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The name is computed from this action on each call rather than stored, and the helper's
     * result is converted with toString.
     */
    @Override
    public String getName() {
        return SiteRecoveryActionUtils.getActionNameWithPosition(this).toString();
    }

    /**
     * Returns null when no job is set, which makes an unattached action look like a root in the
     * hierarchy.
     */
    @Override
    public Hierarchical getParent() {
        return job;
    }

    /**
     * No permission check is made here: every action reports itself as accessible.
     */
    @Override
    public boolean isAccessible() {
        return true;
    }

    /**
     * Actions have no condition of their own, so any generic caller of the condition API must
     * avoid calling it on them.
     */
    @Override
    public CONDITION getCondition() {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Like every setter here, this returns this so calls chain, for example new
     * SiteRecoveryAction().setUuid(u).setType(TYPE.WAIT).setPosition(0).
     */
    public SiteRecoveryAction setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public SiteRecoveryAction setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public SiteRecoveryAction setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public SiteRecoveryAction setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ACTION_MODE getActionMode() {
        return actionMode;
    }

    public SiteRecoveryAction setActionMode(ACTION_MODE actionMode) {
        this.actionMode = actionMode;
        return this;
    }

    public WAITING_BEHAVIOR getWaitingBehavior() {
        return waitingBehavior;
    }

    public SiteRecoveryAction setWaitingBehavior(WAITING_BEHAVIOR waitingBehavior) {
        this.waitingBehavior = waitingBehavior;
        return this;
    }

    public ERROR_HANDLING_MODE getErrorHandlingMode() {
        return errorHandlingMode;
    }

    public SiteRecoveryAction setErrorHandlingMode(ERROR_HANDLING_MODE errorHandlingMode) {
        this.errorHandlingMode = errorHandlingMode;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public SiteRecoveryAction setJob(Job job) {
        this.job = job;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public SiteRecoveryAction setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public JobOptions getOptions() {
        return options;
    }

    public SiteRecoveryAction setOptions(JobOptions options) {
        this.options = options;
        return this;
    }

    public SiteRecoveryStartStopVmActionDetails getSiteRecoveryStartStopVmActionDetails() {
        return siteRecoveryStartStopVmActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryStartStopVmActionDetails(SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails) {
        this.siteRecoveryStartStopVmActionDetails = siteRecoveryStartStopVmActionDetails;
        return this;
    }

    public SiteRecoveryWaitActionDetails getSiteRecoveryWaitActionDetails() {
        return siteRecoveryWaitActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryWaitActionDetails(SiteRecoveryWaitActionDetails siteRecoveryWaitActionDetails) {
        this.siteRecoveryWaitActionDetails = siteRecoveryWaitActionDetails;
        return this;
    }

    public SiteRecoveryRunStopJobActionDetails getSiteRecoveryRunStopJobActionDetails() {
        return siteRecoveryRunStopJobActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryRunStopJobActionDetails(SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails) {
        this.siteRecoveryRunStopJobActionDetails = siteRecoveryRunStopJobActionDetails;
        return this;
    }

    public SiteRecoverySendEmailActionDetails getSiteRecoverySendEmailActionDetails() {
        return siteRecoverySendEmailActionDetails;
    }

    public SiteRecoveryAction setSiteRecoverySendEmailActionDetails(SiteRecoverySendEmailActionDetails siteRecoverySendEmailActionDetails) {
        this.siteRecoverySendEmailActionDetails = siteRecoverySendEmailActionDetails;
        return this;
    }

    public SiteRecoveryAttachDetachRepoActionDetails getSiteRecoveryAttachDetachRepoActionDetails() {
        return siteRecoveryAttachDetachRepoActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryAttachDetachRepoActionDetails(SiteRecoveryAttachDetachRepoActionDetails siteRecoveryAttachDetachRepoActionDetails) {
        this.siteRecoveryAttachDetachRepoActionDetails = siteRecoveryAttachDetachRepoActionDetails;
        return this;
    }

    public SiteRecoveryCheckConditionActionDetails getSiteRecoveryCheckConditionActionDetails() {
        return siteRecoveryCheckConditionActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryCheckConditionActionDetails(SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails) {
        this.siteRecoveryCheckConditionActionDetails = siteRecoveryCheckConditionActionDetails;
        return this;
    }

    public SiteRecoveryRunScriptActionDetails getSiteRecoveryRunScriptActionDetails() {
        return siteRecoveryRunScriptActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryRunScriptActionDetails(SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails) {
        this.siteRecoveryRunScriptActionDetails = siteRecoveryRunScriptActionDetails;
        return this;
    }

    public SiteRecoveryFailoverActionDetails getSiteRecoveryFailoverActionDetails() {
        return siteRecoveryFailoverActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryFailoverActionDetails(SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails) {
        this.siteRecoveryFailoverActionDetails = siteRecoveryFailoverActionDetails;
        return this;
    }

    public SiteRecoveryFailbackActionDetails getSiteRecoveryFailbackActionDetails() {
        return siteRecoveryFailbackActionDetails;
    }

    public SiteRecoveryAction setSiteRecoveryFailbackActionDetails(SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails) {
        this.siteRecoveryFailbackActionDetails = siteRecoveryFailbackActionDetails;
        return this;
    }

    /**
     * Every current constant is listed, so the default branch is reached only by a constant added
     * later. A listed type whose detail field is unset returns null. For example, STOP_JOB returns
     * siteRecoveryRunStopJobActionDetails, and VMWARE_STOP_VM returns the shared start/stop
     * details.
     */
    public Object getDetails() {
        Object details;
        switch (type) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                details = siteRecoveryFailoverActionDetails;
                break;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                details = siteRecoveryFailbackActionDetails;
                break;
            case VMWARE_START_VM:
            case HYPERV_START_VM:
            case AWS_START_INSTANCE:
            case VMWARE_STOP_VM:
            case HYPERV_STOP_VM:
            case AWS_STOP_INSTANCE:
                details = siteRecoveryStartStopVmActionDetails;
                break;
            case RUN_JOB:
            case STOP_JOB:
                details = siteRecoveryRunStopJobActionDetails;
                break;
            case RUN_SCRIPT:
                details = siteRecoveryRunScriptActionDetails;
                break;
            case ATTACH_REPOSITORY:
            case DETACH_REPOSITORY:
                details = siteRecoveryAttachDetachRepoActionDetails;
                break;
            case SEND_EMAIL:
                details = siteRecoverySendEmailActionDetails;
                break;
            case WAIT:
                details = siteRecoveryWaitActionDetails;
                break;
            case CHECK_CONDITION:
                details = siteRecoveryCheckConditionActionDetails;
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported action type details: " + type);
        }
        return details;
    }

    /**
     * instanceof is false for null, so an action whose details are unset, or do not implement
     * HasSourceObjects, yields an empty list rather than failing.
     */
    @Override
    public List<? extends SourceObject> getObjects() {
        final Object actionDetails = getDetails();
        if (actionDetails instanceof HasSourceObjects) {
            return ((HasSourceObjects) actionDetails).getObjects();
        }
        return Collections.emptyList();
    }

    /**
     * Unlike getObjects, this throws when the details are null or lack HasSourceObjects, so
     * callers should check getObjects support or the type before adding.
     */
    @Override
    public void addSourceObject(SourceObject sourceObject) {
        final Object actionDetails = getDetails();
        if (actionDetails instanceof HasSourceObjects) {
            ((HasSourceObjects) actionDetails).addSourceObject(sourceObject);
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * This follows the same rule as addSourceObject: it succeeds only when the current type's
     * details implement HasSourceObjects.
     */
    @Override
    public SourceObject createNewSourceObject() {
        final Object actionDetails = getDetails();
        if (actionDetails instanceof HasSourceObjects) {
            return ((HasSourceObjects) actionDetails).createNewSourceObject();
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * An empty list is returned when the details are null or do not implement HasSourceContainers.
     */
    @Override
    public List<? extends SourceContainer> getContainers() {
        final Object actionDetails = getDetails();
        if (actionDetails instanceof HasSourceContainers) {
            return ((HasSourceContainers) actionDetails).getContainers();
        }
        return Collections.emptyList();
    }

    /**
     * Callers must handle null, which is returned both for unset details and for details without a
     * policy rule group.
     */
    @Override
    public PolicyRuleGroup getPolicyRuleGroup() {
        final Object actionDetails = getDetails();
        if (actionDetails instanceof HasPolicyRuleGroup) {
            return ((HasPolicyRuleGroup) actionDetails).getPolicyRuleGroup();
        }
        return null;
    }

    /**
     * The detail fields are dereferenced without a null check, so a failover, failback or
     * start/stop action with unset details throws NullPointerException. Every other type,
     * including VMWARE_REAL_TIME_FAILOVER, gets an empty list.
     */
    public List<String> getExcludedVid() {
        switch (type) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                return siteRecoveryFailoverActionDetails.getExcludedVid();
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                return siteRecoveryFailbackActionDetails.getExcludedVid();
            case VMWARE_START_VM:
            case HYPERV_START_VM:
            case AWS_START_INSTANCE:
            case VMWARE_STOP_VM:
            case HYPERV_STOP_VM:
            case AWS_STOP_INSTANCE:
                return siteRecoveryStartStopVmActionDetails.getExcludedVid();
        }
        return Collections.emptyList();
    }

    /**
     * The result comes from the constant's name prefix: HYPERV_STOP_VM gives HYPERV,
     * VMWARE_REAL_TIME_FAILOVER gives VMWARE, and RUN_SCRIPT or WAIT give NONE.
     */
    public CommonConstants.HvType getHvType() {
        final String typeStr = type.name();
        if (typeStr.startsWith("VMWARE")) {
            return CommonConstants.HvType.VMWARE;
        } else if (typeStr.startsWith("HYPERV")) {
            return CommonConstants.HvType.HYPERV;
        } else if (typeStr.startsWith("AWS")) {
            return CommonConstants.HvType.AWS;
        }
        return CommonConstants.HvType.NONE;
    }

    /**
     * Only the three failover and three failback constants map to an activity; all others,
     * including real-time failover, give NONE.
     */
    public EventConstants.ACTIVITY getActivity() {
        switch (type) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                return EventConstants.ACTIVITY.FAILOVER;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                return EventConstants.ACTIVITY.FAILBACK;
        }
        return EventConstants.ACTIVITY.NONE;
    }

    /**
     * Only scalar columns are printed. Job, options and the detail associations are not touched,
     * so printing never triggers their lazy loading.
     */
    @Override
    public String toString() {
        return "SiteRecoveryAction{" +
               "id=" + id +
               ",\n uuid=" + uuid +
               ",\n type=" + type +
               ",\n position=" + position +
               ",\n actionMode=" + actionMode +
               ",\n waitingBehavior=" + waitingBehavior +
               ",\n errorHandlingMode=" + errorHandlingMode +
               "}";
    }
}
