/*
 * Hibernate entity for one report value, keyed by a required discovery item vid and a REPORT_TYPE.
 * It holds a required long value, two optional long values and an added timestamp. Caching is set
 * to NONE, so Hibernate keeps no second-level cache entries for these rows.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_MonitoringMetricReports")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringMetricSummary implements Identifiable {
    public static final String FIELD_TYPE="type";
    public static final String FIELD_DISCOVERY_ITEM_VID="discoveryItemVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "DiscoveryItemVid", nullable = false)
    private String discoveryItemVid;

    /**
     * This is a Long, unlike the Double value in MonitoringCollectedData, so this column holds
     * whole numbers only.
     */
    @Basic
    @Column(name = "Value", nullable = false)
    private Long value;

    @Basic
    @Column(name = "Value1", nullable = true)
    private Long value1;

    @Basic
    @Column(name = "Value2", nullable = true)
    private Long value2;

    @Basic
    @Column(name = "Type", nullable = false)
    private REPORT_TYPE type;

    /**
     * Converted through the named custom Hibernate type; the column is nullable by the JPA
     * default.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    public static enum REPORT_TYPE {
        PHYSICAL_CPU,
        PHYSICAL_MEMORY,
        DATASTORE_CAPACITY,
        HOST_USAGE,
        VM_USAGE,
        DATASTORE_USAGE
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Returns null as the Identifiable name, so callers cannot rely on a name for these rows.
        return null;
    }

    public MonitoringMetricSummary setId(Long id) {
        this.id = id;
        return this;
    }

    public String getDiscoveryItemVid() {
        return discoveryItemVid;
    }

    public MonitoringMetricSummary setDiscoveryItemVid(String discoveryItemVid) {
        this.discoveryItemVid = discoveryItemVid;
        return this;
    }

    public Long getValue() {
        return value;
    }

    /**
     * Setters return this, so a summary can be built in one chained expression.
     */
    public MonitoringMetricSummary setValue(Long value) {
        this.value = value;
        return this;
    }

    public Long getValue1() {
        return value1;
    }

    public MonitoringMetricSummary setValue1(Long value1) {
        this.value1 = value1;
        return this;
    }

    public Long getValue2() {
        return value2;
    }

    public MonitoringMetricSummary setValue2(Long value2) {
        this.value2 = value2;
        return this;
    }

    public REPORT_TYPE getType() {
        return type;
    }

    public MonitoringMetricSummary setType(REPORT_TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public MonitoringMetricSummary setAdded(DateTime added) {
        this.added = added;
        return this;
    }
}
