/*
 * Maps one row of the RealtimeRecoveryPoint table as a JPA entity read through its fields and kept
 * in Hibernate's second-level cache with read-write concurrency. Setters return the instance so
 * calls can be chained, and the three nullable Integer columns are exposed as int, with null read
 * back as 0.
 */
package com.company.product.services.realtimeRecoveryPoint;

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

@Entity
@Table(name = "RealtimeRecoveryPoint")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RealtimeRecoveryPoint implements Identifiable {

    /**
     * Null until the database assigns it on insert, since the identity strategy has the table
     * generate the key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    /**
     * The only mapped column declared not null, so it must be set before the entity is persisted.
     */
    @Basic
    @Column(name = "Time", nullable = false)
    private Long time;
    @Basic
    @Column(name = "Name", nullable = true)
    private String name;
    /**
     * New objects start at 0, but loading a row whose column is NULL sets the field to null, which
     * the getter hides.
     */
    @Basic
    @Column(name = "AppAware", nullable = true)
    private Integer appAware = 0;
    @Basic
    @Column(name = "JournalExtentId", nullable = true)
    private Integer journalExtentId = 0;
    @Basic
    @Column(name = "DurationConfig", nullable = true)
    private Integer durationConfig = 0;
    @Basic
    @Column(name = "SelectedTimeRange", nullable = true)
    private Long selectedTimeRange;
    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * JPA needs this no-argument constructor to create instances for loaded rows.
     */
    public RealtimeRecoveryPoint() {
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public RealtimeRecoveryPoint setName(String name) {
        this.name = name;
        return this;
    }

    public Long getTime() {
        return time;
    }

    public RealtimeRecoveryPoint setTime(Long time) {
        this.time = time;
        return this;
    }

    /**
     * Mapping null to 0 also keeps the unboxing to int from throwing on rows with a NULL value.
     */
    public int getAppAware() {
        return appAware == null ? 0 : appAware;
    }

    /**
     * Takes a primitive, so null can never be written back through this setter.
     */
    public RealtimeRecoveryPoint setAppAware(int appAware) {
        this.appAware = appAware;
        return this;
    }

    public int getJournalExtentId() {
        return journalExtentId == null ? 0 : journalExtentId;
    }

    public RealtimeRecoveryPoint setJournalExtentId(int journalExtentId) {
        this.journalExtentId = journalExtentId;
        return this;
    }

    public int getDurationConfig() {
        return durationConfig == null ? 0 : durationConfig;
    }

    public RealtimeRecoveryPoint setDurationConfig(int durationConfig) {
        this.durationConfig = durationConfig;
        return this;
    }

    /**
     * Returns the boxed value unchanged, so unlike the int getters this one can return null.
     */
    public Long getSelectedTimeRange() {
        return selectedTimeRange;
    }

    public RealtimeRecoveryPoint setSelectedTimeRange(Long selectedTimeRange) {
        this.selectedTimeRange = selectedTimeRange;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RealtimeRecoveryPoint setDescription(String description) {
        this.description = description;
        return this;
    }
}
