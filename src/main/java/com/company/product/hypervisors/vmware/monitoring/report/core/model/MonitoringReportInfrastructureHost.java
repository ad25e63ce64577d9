/*
 * Holds one host row of an infrastructure monitoring report: host name, optional vCenter name, CPU
 * cores, CPUs, VMs and two CPU ratio values, linked to its report through reportId. The ratio
 * fields are stored exactly as given, and this class does not compute them from the counts. The
 * host name is read through getName, and setters return this for chaining.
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
 * Monitoring report host rows.
 */
@Entity
@Table(name = "vmware_MonitoringReportInfrastructureHosts")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportInfrastructureHost implements Identifiable {
    /**
     * Java attribute name of reportId, used to select the host rows of one report.
     */
    public static final String FIELD_REPORT_ID = "reportId";

    /**
     * Filled only by the database's identity column on insert; this class has no setter for it.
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
     * Host name from report.
     */
    @Basic
    @Column(name = "HostName", nullable = false)
    private String hostname;
    /**
     * Name of the vcenter this host belongs to.
     */
    @Basic
    @Column(name = "VcName", nullable = true)
    private String vcName;
    /**
     * Number of cpu cores on host.
     */
    @Basic
    @Column(name = "CpuCores", nullable = false)
    private Integer cpuCores;
    /**
     * Number of VMs on host.
     */
    @Basic
    @Column(name = "CountVms", nullable = false)
    private Integer countVms;
    /**
     * Number of CPUs on host.
     */
    @Basic
    @Column(name = "CountCpus", nullable = false)
    private Integer countCpus;
    /**
     * CPU per cores value on host.
     */
    @Basic
    @Column(name = "CpuPerCores", nullable = false)
    private Double cpuPerCores;
    /**
     * CPU per VMs value on host.
     */
    @Basic
    @Column(name = "CpuPerVMs", nullable = false)
    private Double cpuPerVMs;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * getName is the only getter for the host name.
     */
    @Override
    public String getName() {
        return hostname;
    }

    public Long getReportId() {
        return reportId;
    }

    public MonitoringReportInfrastructureHost setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    /**
     * Host name is a non-null column, so it must be set before the row is saved.
     */
    public MonitoringReportInfrastructureHost setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public String getVcName() {
        return vcName;
    }

    /**
     * vcName is nullable here, so a host row can be saved without a vCenter name.
     */
    public MonitoringReportInfrastructureHost setVcName(String vcName) {
        this.vcName = vcName;
        return this;
    }

    public Integer getCpuCores() {
        return cpuCores;
    }

    /**
     * Cores, VMs and CPUs are non-null Integer columns, so zero must be stored as 0 rather than
     * null.
     */
    public MonitoringReportInfrastructureHost setCpuCores(Integer cpuCores) {
        this.cpuCores = cpuCores;
        return this;
    }

    public Integer getCountVms() {
        return countVms;
    }

    public MonitoringReportInfrastructureHost setCountVms(Integer countVms) {
        this.countVms = countVms;
        return this;
    }

    public Integer getCountCpus() {
        return countCpus;
    }

    public MonitoringReportInfrastructureHost setCountCpus(Integer countCpus) {
        this.countCpus = countCpus;
        return this;
    }

    public Double getCpuPerCores() {
        return cpuPerCores;
    }

    /**
     * cpuPerCores and cpuPerVMs are kept exactly as given; this class keeps no link between them
     * and countCpus, cpuCores or countVms, so changing a count does not update them.
     */
    public MonitoringReportInfrastructureHost setCpuPerCores(Double cpuPerCores) {
        this.cpuPerCores = cpuPerCores;
        return this;
    }

    public Double getCpuPerVMs() {
        return cpuPerVMs;
    }

    public MonitoringReportInfrastructureHost setCpuPerVMs(Double cpuPerVMs) {
        this.cpuPerVMs = cpuPerVMs;
        return this;
    }
}
