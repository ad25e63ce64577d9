/*
 * Holds one vCenter row of an infrastructure monitoring report: counts of data centers, clusters,
 * hosts and VMs, plus CPU, memory and storage capacity totals, tied to the report by reportId.
 * Every mapped column is declared non-null, so each setter must be called before the row is saved.
 * getName exposes the vCenter name. MonitoringReportInfrastructureHost rows carry a vcName column
 * of the same name, but no mapped association joins the two tables.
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

/**
 * Monitoring report vcenter rows.
 */
@Entity
@Table(name = "vmware_MonitoringReportInfrastructureVCenters")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportInfrastructureVCenter implements Identifiable {
    /**
     * Java attribute name of reportId, valid only while the field keeps that name.
     */
    public static final String FIELD_REPORT_ID = "reportId";

    /**
     * Filled only by the database's identity column on insert; there is no setter for it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Plain id of the owning MonitoringReport, not a mapped association.
     */
    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * Vcenter name from this report.
     */
    @Basic
    @Column(name = "VcName", nullable = false)
    private String vcName;
    /**
     * Number of data centers within {@link com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter#vcName} vcenter.
     */
    @Basic
    @Column(name = "CountDataCenters", nullable = false)
    private Integer countDataCenters;
    /**
     * Number of clusters within {@link com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter#vcName} vcenter.
     */
    @Basic
    @Column(name = "CountClusters", nullable = false)
    private Integer countClusters;
    /**
     * Number of vms within {@link com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter#vcName} vcenter.
     */
    @Basic
    @Column(name = "CountVms", nullable = false)
    private Integer countVms;
    /**
     * Number of hosts within {@link com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter#vcName} vcenter.
     */
    @Basic
    @Column(name = "CountHosts", nullable = false)
    private Integer countHosts;
    /**
     * Capacity of cpu frequency in GHz.
     */
    @Basic
    @Column(name = "CpuGHz", nullable = false)
    private Double cpuGHz;
    /**
     * Memory size in GB.
     */
    @Basic
    @Column(name = "MemoryGB", nullable = false)
    private Long memoryGB;
    /**
     * Datastore capacity in TB.
     */
    @Basic
    @Column(name = "CapacityTB", nullable = false)
    private Long capacityTB;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * getName is the only getter for the vCenter name.
     */
    @Override
    public String getName() {
        return vcName;
    }

    public Long getReportId() {
        return reportId;
    }

    public MonitoringReportInfrastructureVCenter setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    public MonitoringReportInfrastructureVCenter setVcName(String vcName) {
        this.vcName = vcName;
        return this;
    }

    public Integer getCountDataCenters() {
        return countDataCenters;
    }

    public MonitoringReportInfrastructureVCenter setCountDataCenters(Integer countDataCenters) {
        this.countDataCenters = countDataCenters;
        return this;
    }

    public Integer getCountClusters() {
        return countClusters;
    }

    public MonitoringReportInfrastructureVCenter setCountClusters(Integer countClusters) {
        this.countClusters = countClusters;
        return this;
    }

    public Integer getCountVms() {
        return countVms;
    }

    public MonitoringReportInfrastructureVCenter setCountVms(Integer countVms) {
        this.countVms = countVms;
        return this;
    }

    public Integer getCountHosts() {
        return countHosts;
    }

    /**
     * The four count columns are non-null Integers, so an empty vCenter must be saved with 0 for
     * each count, not null.
     */
    public MonitoringReportInfrastructureVCenter setCountHosts(Integer countHosts) {
        this.countHosts = countHosts;
        return this;
    }

    public Double getCpuGHz() {
        return cpuGHz;
    }

    /**
     * cpuGHz is a Double, so fractional totals such as 12.5 are stored as given.
     */
    public MonitoringReportInfrastructureVCenter setCpuGHz(Double cpuGHz) {
        this.cpuGHz = cpuGHz;
        return this;
    }

    public Long getMemoryGB() {
        return memoryGB;
    }

    /**
     * memoryGB is a Long, so a fractional amount cannot be stored; converting 15.6 with a cast
     * gives 15 and with Math.round gives 16, so the caller decides which.
     */
    public MonitoringReportInfrastructureVCenter setMemoryGB(Long memoryGB) {
        this.memoryGB = memoryGB;
        return this;
    }

    public Long getCapacityTB() {
        return capacityTB;
    }

    /**
     * capacityTB is also a whole number, so a total below one unit truncates to zero when cast to
     * long, for example (long) 0.8 is 0.
     */
    public MonitoringReportInfrastructureVCenter setCapacityTB(Long capacityTB) {
        this.capacityTB = capacityTB;
        return this;
    }
}
