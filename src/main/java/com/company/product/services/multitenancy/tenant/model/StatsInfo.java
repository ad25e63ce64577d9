/*
 * Persists one tenant's alarm summary: four non-null counters for inside and outside warnings and
 * errors, an overall alarm state and a last-update time. Tenant holds each row through a cascading
 * one-to-one link. TenantFilter reaches these fields by name under "statsInfo", so renaming a
 * field here breaks its reflective lookups. Each setter returns this, so a row can be filled in
 * one chained expression.
 */
package com.company.product.services.multitenancy.tenant.model;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The entity name and the table name are the same string, so queries written against the entity
 * and SQL written against the table both use "TenantStatsInfo". Changing the constant renames both
 * at once.
 */
@Entity(name = StatsInfo.STATS_INFO_ENTITY_NAME)
@Table(name = StatsInfo.STATS_INFO_TABLE_NAME)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StatsInfo {

    public static final String STATS_INFO_ENTITY_NAME = "TenantStatsInfo";
    public static final String STATS_INFO_TABLE_NAME = STATS_INFO_ENTITY_NAME;

    public enum ALARM_STATE {
        OK, WARNING, ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "InsideWarnings", nullable = false)
    private Long insideWarnings;

    @Basic
    @Column(name = "InsideErrors", nullable = false)
    private Long insideErrors;

    @Basic
    @Column(name = "OutsideWarnings", nullable = false)
    private Long outsideWarnings;

    @Basic
    @Column(name = "OutsideErrors", nullable = false)
    private Long outsideErrors;

    @Basic
    @Column(name = "AlarmState", nullable = false)
    private ALARM_STATE alarmState;

    /**
     * Stored through the custom Hibernate type named here rather than a standard temporal mapping.
     * Unlike the counters and the alarm state, it may be null.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    public Long getId() {
        return this.id;
    }

    public StatsInfo setId(final Long id) {
        this.id = id;
        return this;
    }

    public ALARM_STATE getAlarmState() {
        return this.alarmState;
    }

    public StatsInfo setAlarmState(ALARM_STATE alarmState) {
        this.alarmState = alarmState;
        return this;
    }

    public Long getInsideWarnings() {
        return this.insideWarnings;
    }

    public StatsInfo setInsideWarnings(final Long insideWarnings) {
        this.insideWarnings = insideWarnings;
        return this;
    }

    public Long getInsideErrors() {
        return this.insideErrors;
    }

    public StatsInfo setInsideErrors(final Long insideErrors) {
        this.insideErrors = insideErrors;
        return this;
    }

    public Long getOutsideWarnings() {
        return this.outsideWarnings;
    }

    public StatsInfo setOutsideWarnings(final Long outsideWarnings) {
        this.outsideWarnings = outsideWarnings;
        return this;
    }

    public Long getOutsideErrors() {
        return this.outsideErrors;
    }

    public StatsInfo setOutsideErrors(final Long outsideErrors) {
        this.outsideErrors = outsideErrors;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public StatsInfo setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
