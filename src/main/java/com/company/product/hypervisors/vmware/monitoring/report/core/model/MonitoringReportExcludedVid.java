/*
 * Records one VMware object id that a monitoring report leaves out, as a row in
 * vmware_MonitoringReportExcludedVids keyed to the report by reportId. A report can have any
 * number of these rows, and nothing in this class stops the same vid being stored twice for one
 * report.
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

@Entity
@Table(name = "vmware_MonitoringReportExcludedVids")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportExcludedVid implements Identifiable {
    /**
     * Java attribute name of reportId, valid only while the field keeps that name.
     */
    public static final String FIELD_REPORT_ID = "reportId";

    /**
     * Assigned by the database's identity column when the row is inserted.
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
     * Excluded vid from report {@link MonitoringReport}
     */
    @Basic
    @Column(name = "ExcludedVid", nullable = false)
    private String excludedVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * This entity has no name field, so its Identifiable name is always null; read the excluded id
     * through getExcludedVid instead.
     */
    @Override
    public String getName() {
        return null;
    }

    public MonitoringReportExcludedVid setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getReportId() {
        return reportId;
    }

    public MonitoringReportExcludedVid setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    public String getExcludedVid() {
        return excludedVid;
    }

    public MonitoringReportExcludedVid setExcludedVid(String excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public MonitoringReportExcludedVid setAdded(DateTime added) {
        this.added = added;
        return this;
    }
}
