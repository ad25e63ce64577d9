/*
 * Persists one datastore row of a monitoring report in the
 * vmware_MonitoringReportDatastoreCapacities table: datastore name, capacity, free space, used
 * space and number of VMs, linked to its report by reportId. getName returns the datastore name.
 * Setters return this, so a row can be built in one chained expression before it is saved.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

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

/**
 * Monitoring report datastore capacity rows.
 */
@Entity
@Table(name = "vmware_MonitoringReportDatastoreCapacities")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportDatastoreCapacity implements Identifiable {
    /**
     * Java attribute name of reportId; a report's datastore rows are the ones holding that
     * report's id in this field.
     */
    public static final String FIELD_REPORT_ID = "reportId";

    /**
     * Assigned by the database's identity column on insert, so it stays null until the row is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Plain id of the owning MonitoringReport rather than a mapped association, so deleting or
     * loading a report does not reach these rows through JPA.
     */
    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * Name of the datastore from report.
     */
    @Basic
    @Column(name = "DatastoreName", nullable = false)
    private String datastoreName;
    /**
     * Datastore capacity.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;
    /**
     * Datastore free space.
     */
    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;
    /**
     * Used space in datastore.
     */
    @Basic
    @Column(name = "UsedSpace", nullable = true)
    private Double usedSpace;
    /**
     * Number of VMs within datastore.
     */
    @Basic
    @Column(name = "CountVms", nullable = false)
    private Integer countVms;
    /**
     * Added has no nullable attribute and is set only through setAdded, so the caller must fill it
     * when creating the row.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return datastoreName;
    }

    public MonitoringReportDatastoreCapacity setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getReportId() {
        return reportId;
    }

    public MonitoringReportDatastoreCapacity setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public MonitoringReportDatastoreCapacity setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
        return this;
    }

    public Long getCapacity() {
        return capacity;
    }

    /**
     * Capacity and free space are whole-number Long values, while used space is a Double; this
     * class does not compute any one of them from the others, so the caller sets each value
     * itself.
     */
    public MonitoringReportDatastoreCapacity setCapacity(Long capacity) {
        this.capacity = capacity;
        return this;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public MonitoringReportDatastoreCapacity setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public Double getUsedSpace() {
        return usedSpace;
    }

    /**
     * Unlike capacity and free space, used space may be null in the database.
     */
    public MonitoringReportDatastoreCapacity setUsedSpace(Double usedSpace) {
        this.usedSpace = usedSpace;
        return this;
    }

    public Integer getCountVms() {
        return countVms;
    }

    /**
     * The VM count column is non-null, so a datastore with no VMs must be saved with 0 rather than
     * null.
     */
    public MonitoringReportDatastoreCapacity setCountVms(Integer countVms) {
        this.countVms = countVms;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public MonitoringReportDatastoreCapacity setAdded(DateTime added) {
        this.added = added;
        return this;
    }
}
