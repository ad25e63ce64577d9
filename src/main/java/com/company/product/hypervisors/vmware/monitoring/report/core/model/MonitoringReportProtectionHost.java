/*
 * Maps one protection-host entry of a monitoring report to a JPA entity. Each entry pairs a host
 * (VID, name and an optional socket count) with a VM (name and VID) and a required licensed flag.
 * The row links to its report only through the numeric reportId. Setters return the instance for
 * chained construction.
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
 * Represents a single host protection entry for a VMware monitoring report.
 */
@Entity
@Table(name = "vmware_MonitoringReportProtectionHosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportProtectionHost implements Identifiable {

    /**
     * This is the Java field name, not the ReportId column name, and is used by property-based
     * queries that select the entries of one report.
     */
    public static final String FIELD_REPORT_ID = "reportId";

    ///////////////////////////////////
    // Instance Data
    ///////////////////////////////////
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    @Basic
    @Column(name = "HostVid", nullable = false)
    private String hostVid;

    @Basic
    @Column(name = "HostName", nullable = false)
    private String hostName;

    /**
     * This is the only column declared nullable, which the boxed Integer allows, so callers
     * reading the socket count must handle null.
     */
    @Basic
    @Column(name = "SocketCount", nullable = true)
    private Integer socketCount;

    @Basic
    @Column(name = "VmName", nullable = false)
    private String vmName;

    @Basic
    @Column(name = "VmVid", nullable = false)
    private String vmVid;

    /**
     * The Boolean is boxed but its column is non-null, so a new entry whose flag is left unset is
     * rejected when it is persisted.
     */
    @Basic
    @Column(name = "Licensed", nullable = false)
    private Boolean licensed;

    ///////////////////////////////////
    // API
    ///////////////////////////////////

    @Override
    public Long getId() {

        return this.id;
    }

    /**
     * Entries are named by VM name, not host name, so two entries for the same host carry
     * different names.
     */
    @Override
    public String getName() {

        return this.vmName;
    }


    /**
     * Identity generation assigns the id on insert, so it stays null on new instances until they
     * are persisted.
     */
    public MonitoringReportProtectionHost setId(final Long id) {

        this.id = id;
        return this;
    }


    public Long getReportId() {

        return this.reportId;
    }


    public MonitoringReportProtectionHost setReportId(final Long reportId) {

        this.reportId = reportId;
        return this;
    }


    public String getHostVid() {

        return this.hostVid;
    }


    public MonitoringReportProtectionHost setHostVid(final String hostVid) {

        this.hostVid = hostVid;
        return this;
    }


    public String getHostName() {

        return this.hostName;
    }


    public MonitoringReportProtectionHost setHostName(final String hostName) {

        this.hostName = hostName;
        return this;
    }


    public Integer getSocketCount() {

        return this.socketCount;
    }


    public MonitoringReportProtectionHost setSocketCount(final Integer socketCount) {

        this.socketCount = socketCount;
        return this;
    }


    public String getVmName() {

        return this.vmName;
    }


    public MonitoringReportProtectionHost setVmName(final String vmName) {

        this.vmName = vmName;
        return this;
    }


    public String getVmVid() {

        return this.vmVid;
    }


    public MonitoringReportProtectionHost setVmVid(final String vmVid) {

        this.vmVid = vmVid;
        return this;
    }


    public Boolean getLicensed() {

        return this.licensed;
    }


    public MonitoringReportProtectionHost setLicensed(final Boolean licensed) {

        this.licensed = licensed;
        return this;
    }
}
