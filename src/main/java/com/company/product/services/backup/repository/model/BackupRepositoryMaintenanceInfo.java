/*
 * Persisted, second-level-cached JPA entity holding a repository's maintenance options, each kept
 * as a live value and a pending *Desired value. Edits go into the *Desired fields;
 * applyEditChanges copies them over the live ones and rollbackEditChanges copies the live ones
 * back, so after either call both sets are equal. Schedules are stored as JSON text and exposed as
 * Schedule objects by hand-written accessors that go through the shared Gson instance, while
 * Lombok generates the other getters and chained setters. cloneInstance and updateItem copy every
 * setting except the id between instances through one shared helper.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.serialization.SerializationUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Maintenance settings of a repository (self-healing, verification, space reclaim, scheduled
 * detach/attach), kept like the repository's own settings in pairs: the live value and a *Desired
 * value holding an edit until it is applied or rolled back. Schedules are stored as JSON text
 * ({"schedule":..., "version":1}), the form the 10.2 update converted them to.
 */
@Entity
@Table(name = "BackupRepositoryMaintenanceInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryMaintenanceInfo {

    /**
     * Written into the version member of every schedule toJson produces; fromJson does not read it
     * back, so changing it only affects newly written JSON.
     */
    private static final int SCHEDULE_FORMAT_VERSION = 1;

    /**
     * Database-generated identity key; copies made by cloneInstance leave it null, so saving one
     * inserts a new row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Non-null columns start as FALSE in Java so a new instance can be saved without setting them;
     * setting one to null breaks the column's NOT NULL rule when the row is written.
     */
    @Basic
    @Column(name = "SelfHeal", nullable = false)
    private Boolean selfHeal = Boolean.FALSE;
    /**
     * Pending counterpart of selfHeal: applyEditChanges copies it into selfHeal,
     * rollbackEditChanges copies selfHeal back into it.
     */
    @Basic
    @Column(name = "SelfHealDesired", nullable = false)
    private Boolean selfHealDesired = Boolean.FALSE;

    @Basic
    @Column(name = "UseSelfHealSchedule", nullable = false)
    private Boolean useSelfHealSchedule = Boolean.FALSE;
    @Basic
    @Column(name = "UseSelfHealScheduleDesired", nullable = false)
    private Boolean useSelfHealScheduleDesired = Boolean.FALSE;
    /**
     * Raw JSON read and written through getSelfHealSchedule and setSelfHealSchedule, which wrap
     * the schedule with a version number; null or empty text means no schedule.
     */
    @Basic
    @Column(name = "SelfHealSchedule", nullable = true, columnDefinition = "TEXT")
    private String selfHealScheduleJson;
    @Basic
    @Column(name = "SelfHealScheduleDesired", nullable = true, columnDefinition = "TEXT")
    private String selfHealScheduleDesiredJson;
    @Basic
    @Column(name = "SelfHealOverrideJobs", nullable = false)
    private Boolean selfHealOverrideJobs = Boolean.FALSE;
    @Basic
    @Column(name = "SelfHealOverrideJobsDesired", nullable = false)
    private Boolean selfHealOverrideJobsDesired = Boolean.FALSE;

    @Basic
    @Column(name = "UseVerificationSchedule", nullable = false)
    private Boolean useVerificationSchedule = Boolean.FALSE;
    @Basic
    @Column(name = "UseVerificationScheduleDesired", nullable = false)
    private Boolean useVerificationScheduleDesired = Boolean.FALSE;
    @Basic
    @Column(name = "VerificationSchedule", nullable = true, columnDefinition = "TEXT")
    private String verificationScheduleJson;
    @Basic
    @Column(name = "VerificationScheduleDesired", nullable = true, columnDefinition = "TEXT")
    private String verificationScheduleDesiredJson;
    @Basic
    @Column(name = "VerificationOverrideJobs", nullable = false)
    private Boolean verificationOverrideJobs = Boolean.FALSE;
    @Basic
    @Column(name = "VerificationOverrideJobsDesired", nullable = false)
    private Boolean verificationOverrideJobsDesired = Boolean.FALSE;

    @Basic
    @Column(name = "UseConsolidationSchedule", nullable = false)
    private Boolean useConsolidationSchedule = Boolean.FALSE;
    @Basic
    @Column(name = "UseConsolidationScheduleDesired", nullable = false)
    private Boolean useConsolidationScheduleDesired = Boolean.FALSE;
    @Basic
    @Column(name = "ConsolidationSchedule", nullable = true, columnDefinition = "TEXT")
    private String consolidationScheduleJson;
    @Basic
    @Column(name = "ConsolidationScheduleDesired", nullable = true, columnDefinition = "TEXT")
    private String consolidationScheduleDesiredJson;
    @Basic
    @Column(name = "ConsolidationOverrideJobs", nullable = false)
    private Boolean consolidationOverrideJobs = Boolean.FALSE;
    @Basic
    @Column(name = "ConsolidationOverrideJobsDesired", nullable = false)
    private Boolean consolidationOverrideJobsDesired = Boolean.FALSE;

    @Basic
    @Column(name = "UseDetachSchedule", nullable = false)
    private Boolean useDetachSchedule = Boolean.FALSE;
    @Basic
    @Column(name = "UseDetachScheduleDesired", nullable = false)
    private Boolean useDetachScheduleDesired = Boolean.FALSE;
    @Basic
    @Column(name = "DetachSchedule", nullable = true, columnDefinition = "TEXT")
    private String detachScheduleJson;
    @Basic
    @Column(name = "DetachScheduleDesired", nullable = true, columnDefinition = "TEXT")
    private String detachScheduleDesiredJson;
    /**
     * Unlike self-heal, verification, consolidation and detach, the attach schedule has no use
     * flag of its own in this class.
     */
    @Basic
    @Column(name = "AttachSchedule", nullable = true, columnDefinition = "TEXT")
    private String attachScheduleJson;
    @Basic
    @Column(name = "AttachScheduleDesired", nullable = true, columnDefinition = "TEXT")
    private String attachScheduleDesiredJson;
    @Basic
    @Column(name = "DeleteAndRecreateOnAttach", nullable = false)
    private Boolean deleteAndRecreateOnAttach = Boolean.FALSE;
    @Basic
    @Column(name = "DeleteAndRecreateOnAttachDesired", nullable = false)
    private Boolean deleteAndRecreateOnAttachDesired = Boolean.FALSE;

    /**
     * Each call parses the JSON again and returns a new Schedule, so changing the returned object
     * leaves the entity unchanged; pass it to the setter to store the change.
     */
    public Schedule getSelfHealSchedule() { return fromJson(selfHealScheduleJson); }
    /**
     * A null schedule stores null, not an empty JSON object, and the getter then returns null as
     * well.
     */
    public BackupRepositoryMaintenanceInfo setSelfHealSchedule(Schedule s) { selfHealScheduleJson = toJson(s); return this; }
    public Schedule getSelfHealScheduleDesired() { return fromJson(selfHealScheduleDesiredJson); }
    public BackupRepositoryMaintenanceInfo setSelfHealScheduleDesired(Schedule s) { selfHealScheduleDesiredJson = toJson(s); return this; }

    public Schedule getVerificationSchedule() { return fromJson(verificationScheduleJson); }
    public BackupRepositoryMaintenanceInfo setVerificationSchedule(Schedule s) { verificationScheduleJson = toJson(s); return this; }
    public Schedule getVerificationScheduleDesired() { return fromJson(verificationScheduleDesiredJson); }
    public BackupRepositoryMaintenanceInfo setVerificationScheduleDesired(Schedule s) { verificationScheduleDesiredJson = toJson(s); return this; }

    public Schedule getConsolidationSchedule() { return fromJson(consolidationScheduleJson); }
    public BackupRepositoryMaintenanceInfo setConsolidationSchedule(Schedule s) { consolidationScheduleJson = toJson(s); return this; }
    public Schedule getConsolidationScheduleDesired() { return fromJson(consolidationScheduleDesiredJson); }
    public BackupRepositoryMaintenanceInfo setConsolidationScheduleDesired(Schedule s) { consolidationScheduleDesiredJson = toJson(s); return this; }

    public Schedule getDetachSchedule() { return fromJson(detachScheduleJson); }
    public BackupRepositoryMaintenanceInfo setDetachSchedule(Schedule s) { detachScheduleJson = toJson(s); return this; }
    public Schedule getDetachScheduleDesired() { return fromJson(detachScheduleDesiredJson); }
    public BackupRepositoryMaintenanceInfo setDetachScheduleDesired(Schedule s) { detachScheduleDesiredJson = toJson(s); return this; }

    public Schedule getAttachSchedule() { return fromJson(attachScheduleJson); }
    public BackupRepositoryMaintenanceInfo setAttachSchedule(Schedule s) { attachScheduleJson = toJson(s); return this; }
    public Schedule getAttachScheduleDesired() { return fromJson(attachScheduleDesiredJson); }
    public BackupRepositoryMaintenanceInfo setAttachScheduleDesired(Schedule s) { attachScheduleDesiredJson = toJson(s); return this; }

    /**
     * The edited (*Desired) values become the live ones.
     */
    public BackupRepositoryMaintenanceInfo applyEditChanges() {
        // Covers all fourteen live/pending pairs; a new setting pair must also be added here, in
        // rollbackEditChanges and in copySettings, or its edits are never applied, rolled back or
        // copied.
        selfHeal = selfHealDesired;
        useSelfHealSchedule = useSelfHealScheduleDesired;
        selfHealScheduleJson = selfHealScheduleDesiredJson;
        selfHealOverrideJobs = selfHealOverrideJobsDesired;
        useVerificationSchedule = useVerificationScheduleDesired;
        verificationScheduleJson = verificationScheduleDesiredJson;
        verificationOverrideJobs = verificationOverrideJobsDesired;
        useConsolidationSchedule = useConsolidationScheduleDesired;
        consolidationScheduleJson = consolidationScheduleDesiredJson;
        consolidationOverrideJobs = consolidationOverrideJobsDesired;
        useDetachSchedule = useDetachScheduleDesired;
        detachScheduleJson = detachScheduleDesiredJson;
        attachScheduleJson = attachScheduleDesiredJson;
        deleteAndRecreateOnAttach = deleteAndRecreateOnAttachDesired;
        // Returns this for chaining; the change reaches the database only when the caller saves or
        // flushes the entity.
        return this;
    }

    /**
     * An edit is dropped: the *Desired values take the live ones back.
     */
    public BackupRepositoryMaintenanceInfo rollbackEditChanges() {
        // Mirror of applyEditChanges in the other direction; after either call each *Desired field
        // holds the same value as its live field.
        selfHealDesired = selfHeal;
        useSelfHealScheduleDesired = useSelfHealSchedule;
        selfHealScheduleDesiredJson = selfHealScheduleJson;
        selfHealOverrideJobsDesired = selfHealOverrideJobs;
        useVerificationScheduleDesired = useVerificationSchedule;
        verificationScheduleDesiredJson = verificationScheduleJson;
        verificationOverrideJobsDesired = verificationOverrideJobs;
        useConsolidationScheduleDesired = useConsolidationSchedule;
        consolidationScheduleDesiredJson = consolidationScheduleJson;
        consolidationOverrideJobsDesired = consolidationOverrideJobs;
        useDetachScheduleDesired = useDetachSchedule;
        detachScheduleDesiredJson = detachScheduleJson;
        attachScheduleDesiredJson = attachScheduleJson;
        deleteAndRecreateOnAttachDesired = deleteAndRecreateOnAttach;
        return this;
    }

    /**
     * A copy of every setting without the id, for the copy of the repository kept for a tenant.
     */
    public BackupRepositoryMaintenanceInfo cloneInstance(String masterTenantVid) {
        // A fresh instance, so the id stays null and the copy becomes a new row when persisted.
        BackupRepositoryMaintenanceInfo copy = new BackupRepositoryMaintenanceInfo();
        // Live and pending values are both copied, so an edit pending on the source is pending on
        // the copy too.
        copySettings(this, copy);
        return copy;
    }

    /**
     * Overwrites every setting except the id with those of newItem (the master copy of a tenant's
     * repository) and returns this; a null newItem changes nothing.
     */
    public BackupRepositoryMaintenanceInfo updateItem(BackupRepositoryMaintenanceInfo newItem) {
        // Unlike cloneInstance this keeps its own id, so an existing row is updated in place.
        if (newItem != null) {
            copySettings(newItem, this);
        }
        return this;
    }

    /**
     * Copies all 28 settings, live and pending; the JSON strings are shared rather than parsed, so
     * each instance still decodes its schedules into separate Schedule objects.
     */
    private static void copySettings(BackupRepositoryMaintenanceInfo from, BackupRepositoryMaintenanceInfo copy) {
        copy.selfHeal = from.selfHeal;
        copy.selfHealDesired = from.selfHealDesired;
        copy.useSelfHealSchedule = from.useSelfHealSchedule;
        copy.useSelfHealScheduleDesired = from.useSelfHealScheduleDesired;
        copy.selfHealScheduleJson = from.selfHealScheduleJson;
        copy.selfHealScheduleDesiredJson = from.selfHealScheduleDesiredJson;
        copy.selfHealOverrideJobs = from.selfHealOverrideJobs;
        copy.selfHealOverrideJobsDesired = from.selfHealOverrideJobsDesired;
        copy.useVerificationSchedule = from.useVerificationSchedule;
        copy.useVerificationScheduleDesired = from.useVerificationScheduleDesired;
        copy.verificationScheduleJson = from.verificationScheduleJson;
        copy.verificationScheduleDesiredJson = from.verificationScheduleDesiredJson;
        copy.verificationOverrideJobs = from.verificationOverrideJobs;
        copy.verificationOverrideJobsDesired = from.verificationOverrideJobsDesired;
        copy.useConsolidationSchedule = from.useConsolidationSchedule;
        copy.useConsolidationScheduleDesired = from.useConsolidationScheduleDesired;
        copy.consolidationScheduleJson = from.consolidationScheduleJson;
        copy.consolidationScheduleDesiredJson = from.consolidationScheduleDesiredJson;
        copy.consolidationOverrideJobs = from.consolidationOverrideJobs;
        copy.consolidationOverrideJobsDesired = from.consolidationOverrideJobsDesired;
        copy.useDetachSchedule = from.useDetachSchedule;
        copy.useDetachScheduleDesired = from.useDetachScheduleDesired;
        copy.detachScheduleJson = from.detachScheduleJson;
        copy.detachScheduleDesiredJson = from.detachScheduleDesiredJson;
        copy.attachScheduleJson = from.attachScheduleJson;
        copy.attachScheduleDesiredJson = from.attachScheduleDesiredJson;
        copy.deleteAndRecreateOnAttach = from.deleteAndRecreateOnAttach;
        copy.deleteAndRecreateOnAttachDesired = from.deleteAndRecreateOnAttachDesired;
    }

    /**
     * Null or empty text means no schedule; stored JSON null makes Gson return null, which the
     * check below turns into no schedule as well.
     */
    private static Schedule fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Parsed into the wrapper and unwrapped; JSON with no "schedule" member yields null, and
        // the stored version is not checked.
        StoredSchedule stored = SerializationUtils.getSharedGsonInstance().fromJson(json, StoredSchedule.class);
        return stored == null ? null : stored.schedule;
    }

    private static String toJson(Schedule schedule) {
        if (schedule == null) {
            return null;
        }
        // Example: a schedule S is written as {"schedule":<S as JSON>,"version":1}.
        StoredSchedule stored = new StoredSchedule();
        stored.schedule = schedule;
        stored.version = SCHEDULE_FORMAT_VERSION;
        return SerializationUtils.getSharedGsonInstance().toJson(stored);
    }

    /**
     * JSON shape of a stored schedule.
     */
    private static class StoredSchedule {
        /**
         * Gson matches these field names against the keys of stored JSON, so renaming one leaves
         * it unset when rows already written are read.
         */
        private Schedule schedule;
        private int version;
    }
}
