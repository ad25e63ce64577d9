/*
 * Persists the retention and recovery point settings of one realtime replication job as a single
 * row of optional values. Most amounts are stored as an Integer beside an enum naming its unit,
 * such as recoveryPointObjective with recoveryPointObjectiveType, or journalSizeLimit with
 * journalSizeLimitType. The class neither converts nor validates these pairs. Each setter returns
 * the same instance for chaining. Rows use the read-write second-level cache, unlike PolicyRule
 * and PolicyRuleGroup, which use none.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Retention settings of a realtime replication job.
 */
@Entity
@Table(name = "RealtimeReplicationJobRetention")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RealtimeReplicationJobRetention implements Identifiable {

    public enum JOURNAL_LIMIT_TYPE {
        HISTORY,
        SIZE
    }

    public enum JOURNAL_MODE {
        ROLL_FORWARD,
        ROLLBACK
    }

    /**
     * Shared by recoveryPointObjectiveType and recoveryPointObjectiveLimitType, so both columns
     * rely on the same ordinal order.
     */
    public enum RECOVERY_POINT_OBJECTIVE_TYPE {
        SECOND,
        MINUTE
    }

    public enum JOURNAL_HISTORY_TYPE {
        HOUR,
        DAY
    }

    /**
     * Shared by the journal alert size and the journal limit size. The two may carry different
     * units, for example an alert in GB with a limit in TB, and nothing here converts between
     * them.
     */
    public enum JOURNAL_SIZE_TYPE {
        GB,
        TB
    }

    /**
     * Null until the row is inserted, since IDENTITY takes the value from the database on insert.
     * equals is not overridden, so instances compare by reference.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Every column is nullable, so each getter may return null, and a caller that unboxes an
     * Integer or Boolean must check for null first.
     */
    @Basic
    @Column(name = "RecoveryPointObjectiveType", nullable = true)
    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType;

    /**
     * A wrapper type rather than int, so an absent objective stays null in the column instead of
     * becoming 0.
     */
    @Basic
    @Column(name = "RecoveryPointObjective", nullable = true)
    private Integer recoveryPointObjective;

    /**
     * The Boolean wrapper keeps three states: true, false and unset.
     */
    @Basic
    @Column(name = "FailJobIfRPOExceeds", nullable = true)
    private Boolean failJobIfRpoExceeds;

    @Basic
    @Column(name = "RecoveryPointObjectiveLimitType", nullable = true)
    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType;

    @Basic
    @Column(name = "RecoveryPointObjectiveLimit", nullable = true)
    private Integer recoveryPointObjectiveLimit;

    /**
     * Stored independently of the history and size fields below. Both groups of fields can hold
     * values whichever limit type is chosen, since no setter clears the others.
     */
    @Basic
    @Column(name = "JournalLimitType", nullable = true)
    private JOURNAL_LIMIT_TYPE journalLimitType;

    @Basic
    @Column(name = "JournalHistoryLimitType", nullable = true)
    private JOURNAL_HISTORY_TYPE journalHistoryLimitType;

    @Basic
    @Column(name = "JournalHistoryLimit", nullable = true)
    private Integer journalHistoryLimit;

    @Basic
    @Column(name = "AlertWhenJournalSizeReachedLimit", nullable = true)
    private Boolean alertWhenJournalSizeReachedLimit;

    @Basic
    @Column(name = "JournalSizeAlertType", nullable = true)
    private JOURNAL_SIZE_TYPE journalSizeAlertType;

    @Basic
    @Column(name = "JournalSizeAlert", nullable = true)
    private Integer journalSizeAlert;

    @Basic
    @Column(name = "JournalSizeLimitType", nullable = true)
    private JOURNAL_SIZE_TYPE journalSizeLimitType;

    @Basic
    @Column(name = "JournalSizeLimit", nullable = true)
    private Integer journalSizeLimit;

    @Basic
    @Column(name = "JournalMode", nullable = true)
    private JOURNAL_MODE journalMode;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Returns the same fixed string for every instance rather than a value read from the row.
        return "common.na";
    }

    /**
     * Setters assign without validation and return this, so a whole retention can be built in one
     * chained expression.
     */
    public RealtimeReplicationJobRetention setId(final Long id) {
        this.id = id;
        return this;
    }

    public RECOVERY_POINT_OBJECTIVE_TYPE getRecoveryPointObjectiveType() {
        return recoveryPointObjectiveType;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjectiveType(final RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType) {
        this.recoveryPointObjectiveType = recoveryPointObjectiveType;
        return this;
    }

    public Integer getRecoveryPointObjective() {
        return recoveryPointObjective;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjective(final Integer recoveryPointObjective) {
        this.recoveryPointObjective = recoveryPointObjective;
        return this;
    }

    public Integer getRecoveryPointObjectiveLimit() {
        return recoveryPointObjectiveLimit;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjectiveLimit(final Integer recoveryPointObjectiveLimit) {
        this.recoveryPointObjectiveLimit = recoveryPointObjectiveLimit;
        return this;
    }

    public JOURNAL_LIMIT_TYPE getJournalLimitType() {
        return journalLimitType;
    }

    public RealtimeReplicationJobRetention setJournalLimitType(final JOURNAL_LIMIT_TYPE journalLimitType) {
        this.journalLimitType = journalLimitType;
        return this;
    }

    public Boolean getFailJobIfRpoExceeds() {
        return failJobIfRpoExceeds;
    }

    public RealtimeReplicationJobRetention setFailJobIfRpoExceeds(final Boolean failJobIfRpoExceeds) {
        this.failJobIfRpoExceeds = failJobIfRpoExceeds;
        return this;
    }

    public RECOVERY_POINT_OBJECTIVE_TYPE getRecoveryPointObjectiveLimitType() {
        return recoveryPointObjectiveLimitType;
    }

    public RealtimeReplicationJobRetention setRecoveryPointObjectiveLimitType(final RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType) {
        this.recoveryPointObjectiveLimitType = recoveryPointObjectiveLimitType;
        return this;
    }

    public JOURNAL_HISTORY_TYPE getJournalHistoryLimitType() {
        return journalHistoryLimitType;
    }

    public RealtimeReplicationJobRetention setJournalHistoryLimitType(final JOURNAL_HISTORY_TYPE journalHistoryLimitType) {
        this.journalHistoryLimitType = journalHistoryLimitType;
        return this;
    }

    public Integer getJournalHistoryLimit() {
        return journalHistoryLimit;
    }

    public RealtimeReplicationJobRetention setJournalHistoryLimit(final Integer journalHistoryLimit) {
        this.journalHistoryLimit = journalHistoryLimit;
        return this;
    }

    public Boolean getAlertWhenJournalSizeReachedLimit() {
        return alertWhenJournalSizeReachedLimit;
    }

    public RealtimeReplicationJobRetention setAlertWhenJournalSizeReachedLimit(final Boolean alertWhenJournalSizeReachedLimit) {
        this.alertWhenJournalSizeReachedLimit = alertWhenJournalSizeReachedLimit;
        return this;
    }

    public JOURNAL_SIZE_TYPE getJournalSizeAlertType() {
        return journalSizeAlertType;
    }

    public RealtimeReplicationJobRetention setJournalSizeAlertType(final JOURNAL_SIZE_TYPE journalSizeAlertType) {
        this.journalSizeAlertType = journalSizeAlertType;
        return this;
    }

    public JOURNAL_SIZE_TYPE getJournalSizeLimitType() {
        return journalSizeLimitType;
    }

    public RealtimeReplicationJobRetention setJournalSizeLimitType(final JOURNAL_SIZE_TYPE journalSizeLimitType) {
        this.journalSizeLimitType = journalSizeLimitType;
        return this;
    }

    public Integer getJournalSizeAlert() {
        return journalSizeAlert;
    }

    public RealtimeReplicationJobRetention setJournalSizeAlert(final Integer journalSizeAlert) {
        this.journalSizeAlert = journalSizeAlert;
        return this;
    }

    public Integer getJournalSizeLimit() {
        return journalSizeLimit;
    }

    public RealtimeReplicationJobRetention setJournalSizeLimit(final Integer journalSizeLimit) {
        this.journalSizeLimit = journalSizeLimit;
        return this;
    }

    public JOURNAL_MODE getJournalMode() {
        return journalMode;
    }

    public RealtimeReplicationJobRetention setJournalMode(final JOURNAL_MODE journalMode) {
        this.journalMode = journalMode;
        return this;
    }

    @Override
    public String toString() {
        // Prints every column in declaration order. The entity has no associations, so building
        // the string reads no lazy state.
        return "RealtimeReplicationJobRetention{" +
                "id=" + id +
                ", recoveryPointObjectiveType=" + recoveryPointObjectiveType +
                ", recoveryPointObjective=" + recoveryPointObjective +
                ", failJobIfRpoExceeds=" + failJobIfRpoExceeds +
                ", recoveryPointObjectiveLimitType=" + recoveryPointObjectiveLimitType +
                ", recoveryPointObjectiveLimit=" + recoveryPointObjectiveLimit +
                ", journalLimitType=" + journalLimitType +
                ", journalHistoryLimitType=" + journalHistoryLimitType +
                ", journalHistoryLimit=" + journalHistoryLimit +
                ", alertWhenJournalSizeReachedLimit=" + alertWhenJournalSizeReachedLimit +
                ", journalSizeAlertType=" + journalSizeAlertType +
                ", journalSizeAlert=" + journalSizeAlert +
                ", journalSizeLimitType=" + journalSizeLimitType +
                ", journalSizeLimit=" + journalSizeLimit +
                ", journalMode=" + journalMode +
                '}';
    }
}
