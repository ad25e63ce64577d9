/*
 * Stores one row of a monitoring report: a VMware object, identified by its source vid and type,
 * placed at a given position in the report whose id is held in reportId. The row also records
 * whether the object is monitored, an optional discovery item id and when the row was added. The
 * FIELD_ constants spell the Java attribute names of five of these fields, and each must change
 * with its field if that field is renamed.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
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
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Monitoring report rows.
 */
@Entity
@Table(name = "vmware_MonitoringReportContainers")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportContainer implements Identifiable, HasSourceVid {
    public static final String FIELD_REPORT_ID = "reportId";
    /**
     * Refers to the field isMonitored, whose accessors are named getMonitored and setMonitored;
     * with field access, queries must use this attribute name rather than one derived from the
     * accessors.
     */
    public static final String FIELD_IS_MONITORED = "isMonitored";
    public static final String FIELD_SOURCE_VID = "sourceVid";
    public static final String FIELD_SOURCE_TYPE = "sourceType";
    public static final String FIELD_DISCOVERY_ITEM_ID = "discoveryItemId";

    /**
     * Assigned by the database's identity column on insert; it is null on a row that has not been
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Plain id of the owning MonitoringReport, not a mapped association, so a report's rows are
     * found by querying on this column.
     */
    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * VMWare object id that is used in this report.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;
    /**
     * VMWare object type for {@link MonitoringReportContainer#sourceVid}.
     */
    @Basic
    @Column(name = "SourceType", nullable = false)
    private VmwareConstants.TYPE sourceType;
    /**
     * Discovery item id for container.
     */
    @Basic
    @Column(name = "DiscoveryItemId", nullable = true)
    private Long discoveryItemId;
    /**
     * Position of current row in report.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;
    /**
     * Flag that shows if container is currently being monitored.
     */
    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored;
    /**
     * Time when entity has been registered.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * getName returns the source vid, so a row's Identifiable name is the VMware object id rather
     * than a display name.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    public MonitoringReportContainer setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getReportId() {
        return reportId;
    }

    public MonitoringReportContainer setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    /**
     * Returns the same value as getName; this getter satisfies HasSourceVid.
     */
    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    public MonitoringReportContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Position is a required column; this class does not keep positions unique or contiguous
     * within a report, so callers that reorder rows must set each one themselves.
     */
    public MonitoringReportContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public Boolean getMonitored() {
        return isMonitored;
    }

    /**
     * Boolean wrapper: getMonitored returns null until this is called, though the column is
     * declared non-null.
     */
    public MonitoringReportContainer setMonitored(Boolean monitored) {
        isMonitored = monitored;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public MonitoringReportContainer setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public VmwareConstants.TYPE getSourceType() {
        return sourceType;
    }

    public MonitoringReportContainer setSourceType(VmwareConstants.TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public Long getDiscoveryItemId() {
        return discoveryItemId;
    }

    /**
     * The column is nullable, so null means no discovery item is linked to this row.
     */
    public MonitoringReportContainer setDiscoveryItemId(Long discoveryItemId) {
        this.discoveryItemId = discoveryItemId;
        return this;
    }
}
