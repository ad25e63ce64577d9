/*
 * Persists one monitoring report definition as a JPA entity mapped to the vmware_MonitoringReports
 * table: its name, kind, date range type, optional start and end times, optional mail target and
 * optional group. Other report tables in this package point back to a report only through their
 * own plain reportId column. The report points to its MonitoringReportGroup only through groupId,
 * so none of these links are JPA associations and nothing loads or cascades along them. Hibernate
 * reads and writes the fields directly, and every setter returns this so callers can chain calls
 * when building or updating a report.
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
 * Monitoring report meta entity.
 */
@Entity
@Table(name = "vmware_MonitoringReports")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReport implements Identifiable {
    /**
     * Holds the Java attribute name groupId, not the column name GroupId, so it stays valid only
     * while the field keeps that name.
     */
    public static final String FIELD_GROUP_ID = "groupId";

    public enum REPORT_TYPE {
        INFRASTRUCTURE, DATASTORE, HOST, PROTECTION, VM
    }

    /**
     * Also persisted by ordinal, so LAST_30_DAYS is stored as 0, LAST_7_DAYS as 1 and CUSTOM as 2;
     * keep this order when adding values.
     */
    public enum REPORT_DATE_TYPE {
        LAST_30_DAYS,
        LAST_7_DAYS,
        CUSTOM
    }

    /**
     * Left null on new objects; the database assigns it through its identity column on insert, so
     * the value is known only after the entity is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Report name.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    /**
     * Report description.
     */
    @Basic
    @Column(name = "Description", nullable = true)
    private String description;
    /**
     * Report type.
     */
    @Basic
    @Column(name = "Type", nullable = false)
    private REPORT_TYPE type;
    /**
     * Email to send this report.
     */
    @Basic
    @Column(name = "EmailAddress", nullable = true)
    private String emailAddress;
    /**
     * Flag that shows if this report is send to {@link MonitoringReport#emailAddress}.
     */
    @Basic
    @Column(name = "IsSentMail", nullable = false)
    private Boolean isSentMail;
    /**
     * {@link MonitoringReportGroup} id that this report belongs to.
     */
    @Basic
    @Column(name = "GroupId", nullable = true)
    private Long groupId;
    /**
     * Date range type of report
     */
    @Basic
    @Column(name = "DateType", nullable = false)
    private REPORT_DATE_TYPE dateType;
    /**
     * {@link MonitoringReport} report start from time
     */
    @Column(name = "FromDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime fromDate;
    /**
     * End time of {@link MonitoringReport} report
     */
    @Column(name = "ToDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime toDate;

    /**
     * Added and Updated have no nullable attribute and are never filled in by this class, so
     * whoever saves or changes the report must set them.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Together with getName this satisfies Identifiable; getName exposes the report name.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Setters return this only for chaining; with field access Hibernate does not call them, so
     * changing their signatures does not affect the mapping.
     */
    public MonitoringReport setId(Long id) {
        this.id = id;
        return this;
    }

    public MonitoringReport setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public MonitoringReport setDescription(String description) {
        this.description = description;
        return this;
    }

    public REPORT_TYPE getType() {
        return type;
    }

    public MonitoringReport setType(REPORT_TYPE type) {
        this.type = type;
        return this;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public MonitoringReport setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public Boolean getIsSentMail() {
        return isSentMail;
    }

    /**
     * The column is declared non-null, so a value must be set before the row is flushed even when
     * no email address is given; the Boolean wrapper reads null until then.
     */
    public MonitoringReport setIsSentMail(Boolean sentMail) {
        isSentMail = sentMail;
        return this;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Null means the report is in no group; this class does not check the id against any existing
     * MonitoringReportGroup.
     */
    public MonitoringReport setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    public REPORT_DATE_TYPE getDateType() {
        return dateType;
    }

    public MonitoringReport setDateType(REPORT_DATE_TYPE dateType) {
        this.dateType = dateType;
        return this;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    /**
     * Both range bounds are nullable columns, and nothing here checks that fromDate comes before
     * toDate or that they match the chosen dateType.
     */
    public MonitoringReport setFromDate(DateTime fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public DateTime getToDate() {
        return toDate;
    }

    public MonitoringReport setToDate(DateTime toDate) {
        this.toDate = toDate;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public MonitoringReport setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public MonitoringReport setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
