/*
 * Hibernate entity that holds one collected sample for a source vid, tagged with a COUNTER_TYPE
 * and a DATA_POINT_TYPE. Its table has indexes on sourceVid, dataPointType and counterType. Each
 * row carries a required double value, two optional long values, an optional aggregate counter, a
 * required aggregated flag, and collection and creation timestamps. Setters return the entity
 * itself, so a row can be built in one chained expression before it is saved.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.HasSourceVid;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * READ_WRITE second-level caching lets Hibernate serve rows from its cache and keep that cache in
 * step with updates. Field access means Hibernate reads and writes the fields directly, so the
 * getters and setters hold no persistence logic.
 */
@Entity
@Table(name = "vmware_MonitoringCollectedData", indexes = {
        @Index(name = "sourceVid", columnList = "sourceVid"),
        @Index(name = "dataPointType", columnList = "dataPointType"),
        @Index(name = "counterType", columnList = "counterType")
})
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MonitoringCollectedData implements Identifiable, HasSourceVid {
    // These are attribute names for criteria or queries. They must match the Java field names, not
    // the column names, so renaming a field means updating them too.
    public static final String SOURCE_VID_FIELD="sourceVid";
    public static final String COUNTER_TYPE_FIELD="counterType";

    // With @Basic and no @Enumerated, JPA stores this enum by ordinal. New constants belong only
    // at the end, and existing ones must keep their order, or stored rows decode to a different
    // counter.
    public static enum COUNTER_TYPE {
        CPU_USAGE_AVERAGE,
        MEMORY_USAGE_AVERAGE,
        DISK_USAGE_AVERAGE,
        CPU_USAGEMHZ_AVERAGE
    }

    // Stored by ordinal like COUNTER_TYPE: ONE_HOUR is 0 and ONE_YEAR is 4 in the database, so
    // reordering these constants remaps every existing row.
    public static enum DATA_POINT_TYPE {ONE_HOUR, ONE_DAY, ONE_WEEK, ONE_MONTH, ONE_YEAR}

    // The database identity column assigns this on insert, so it is null until the entity is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "Value", nullable = false)
    private Double value;

    @Basic
    @Column(name = "Value1", nullable = true)
    private Long value1;

    @Basic
    @Column(name = "Value2", nullable = true)
    private Long value2;

    // Converted through the named custom Hibernate type rather than a standard temporal mapping.
    // It has no nullable flag, so the column allows null by the JPA default.
    @Basic
    @Column(name = "CollectedDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime collectedDate;

    @Basic
    @Column(name = "DataPointType", nullable = false)
    private DATA_POINT_TYPE dataPointType;

    @Basic
    @Column(name = "CounterType", nullable = false)
    private COUNTER_TYPE counterType;

    @Basic
    @Column(name = "AggregateCounter", nullable = true)
    private Integer aggregateCounter;

    @Basic
    @Column(name = "Aggregated ", nullable = false)
    private Boolean aggregated;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Override
    public Long getId() {
        return id;
    }

    // For this entity the Identifiable name is the source vid, so getName and getSourceVid return
    // the same value.
    @Override
    public String getName() {
        return sourceVid;
    }

    // Setters return this so calls chain, for example new
    // MonitoringCollectedData().setSourceVid(v).setValue(1.5).
    public MonitoringCollectedData setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    public MonitoringCollectedData setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public Double getValue() {
        return value;
    }

    public MonitoringCollectedData setValue(Double value) {
        this.value = value;
        return this;
    }

    public Long getValue1() {
        return value1;
    }

    public MonitoringCollectedData setValue1(Long value1) {
        this.value1 = value1;
        return this;
    }

    public Long getValue2() {
        return value2;
    }

    public MonitoringCollectedData setValue2(Long value2) {
        this.value2 = value2;
        return this;
    }

    public DateTime getCollectedDate() {
        return collectedDate;
    }

    public MonitoringCollectedData setCollectedDate(DateTime collectedDate) {
        this.collectedDate = collectedDate;
        return this;
    }

    public DATA_POINT_TYPE getDataPointType() {
        return dataPointType;
    }

    public MonitoringCollectedData setDataPointType(DATA_POINT_TYPE dataPointType) {
        this.dataPointType = dataPointType;
        return this;
    }

    public COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public MonitoringCollectedData setCounterType(COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }

    public Integer getAggregateCounter() {
        return aggregateCounter;
    }

    public MonitoringCollectedData setAggregateCounter(Integer aggregateCounter) {
        this.aggregateCounter = aggregateCounter;
        return this;
    }

    public Boolean getAggregated() {
        return aggregated;
    }

    public MonitoringCollectedData setAggregated(Boolean aggregated) {
        this.aggregated = aggregated;
        return this;
    }

    public DateTime getCreated() {
        return created;
    }

    public MonitoringCollectedData setCreated(DateTime created) {
        this.created = created;
        return this;
    }
}
