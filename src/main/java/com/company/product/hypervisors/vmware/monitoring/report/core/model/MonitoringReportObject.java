/*
 * Maps one row of the monitoring-report objects table to a JPA entity. The entity identifies an
 * object by its source VID, ties it to a report through a numeric id, and ties it to a parent
 * container through an eagerly loaded many-to-one link. Access is field-based, so the persistence
 * provider reads the fields directly. Each setter returns the instance, so a row can be built in
 * one chained expression. The string constants give the Java field names used when querying by
 * property.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.HasSourceVid;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Represents an actual object found in the monitoring report.
 */
@Entity
@Table(name = "vmware_MonitoringReportObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportObject implements Identifiable, HasSourceVid {

    /**
     * These strings match Java field names, not column names: "reportId" is the field mapped to
     * column ReportId. Renaming a field without updating its constant breaks every lookup that
     * uses the constant as a property name.
     */
    public static final String FIELD_REPORT_ID = "reportId";
    public static final String FIELD_SOURCE_VID = "sourceVid";
    public static final String FIELD_IS_TEMPLATE = "isTemplate";
    public static final String FIELD_DISCOVERY_ITEM_ID = "discoveryItemId";
    public static final String FIELD_SOURCE_PARENT = "sourceParent";


    ///////////////////////////////////
    // Instance Data
    ///////////////////////////////////
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The report is held as a plain numeric id rather than an association, so loading an object
     * does not load its report.
     */
    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * The object's ordering value within its report is not nullable, so it must be set before the
     * entity is persisted.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "DiscoveryItemId", nullable = true)
    private Long discoveryItemId;

    /**
     * Eager fetching loads the parent container together with each object. Null is allowed for
     * objects stored without a parent.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceParentId", nullable = true)
    private MonitoringReportContainer sourceParent;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Basic
    @Column(name = "isTemplate", nullable = false)
    private Boolean isTemplate;


    ///////////////////////////////////
    // API
    ///////////////////////////////////

    @Override
    public Long getId() {

        return this.id;
    }


    /**
     * The source VID doubles as the name, so getName and getSourceVid return the same value.
     */
    @Override
    public String getName() {

        return this.sourceVid;
    }

    @Override
    public String getSourceVid() {

        return this.sourceVid;
    }


    /**
     * The identity strategy has the database assign the id on insert, so it is null on a new
     * instance until it is persisted.
     */
    public MonitoringReportObject setId(final Long id) {

        this.id = id;
        return this;
    }


    public Long getReportId() {

        return this.reportId;
    }


    public MonitoringReportObject setReportId(final Long reportId) {

        this.reportId = reportId;
        return this;
    }


    public Integer getPosition() {

        return this.position;
    }


    public MonitoringReportObject setPosition(final Integer position) {

        this.position = position;
        return this;
    }


    public MonitoringReportObject setSourceVid(final String sourceVid) {

        this.sourceVid = sourceVid;
        return this;
    }

    public MonitoringReportContainer getSourceParent() {

        return this.sourceParent;
    }


    public MonitoringReportObject setSourceParent(final MonitoringReportContainer sourceParent) {

        this.sourceParent = sourceParent;
        return this;
    }


    public Boolean getTemplate() {

        return this.isTemplate;
    }


    public MonitoringReportObject setTemplate(final Boolean template) {

        this.isTemplate = template;
        return this;
    }


    public DateTime getAdded() {

        return this.added;
    }


    public MonitoringReportObject setAdded(final DateTime added) {

        this.added = added;
        return this;
    }


    public Long getDiscoveryItemId() {

        return this.discoveryItemId;
    }


    public MonitoringReportObject setDiscoveryItemId(final Long discoveryItemId) {

        this.discoveryItemId = discoveryItemId;
        return this;
    }
}
