/*
 * Maps each row of vmware_AlertHistories to a record of one triggered alert: its alert id, name,
 * description, source VID and source name, severity, dismissal flag, trigger time and mail fields.
 * Hibernate accesses the fields directly, the database assigns the id on insert, and setters
 * return the instance so a record can be built in one chain. The six FIELD_ constants each equal
 * the name of the field they refer to.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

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
@Table(name = "vmware_AlertHistories")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AlertHistory implements Identifiable {
    public static final String FIELD_DISMISSED = "dismissed";
    public static final String FIELD_SEVERITY = "severity";
    public static final String FIELD_SOURCE_VID = "sourceVid";
    public static final String FIELD_ALERT_ID = "alertId";
    public static final String FIELD_HAS_SENT_MAIL = "hasSentMail";
    public static final String FIELD_EMAIL_ADDRESS = "emailAddress";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceName", nullable = false)
    private String sourceName;

    @Basic
    @Column(name = "Severity", nullable = false)
    private SEVERITY_TYPE severity;

    /**
     * A boxed flag that is null on a new instance, yet the mapping requires it before insert.
     */
    @Basic
    @Column(name = "Dismissed", nullable = false)
    private Boolean dismissed;

    /**
     * Trigger time, converted by the named custom Hibernate type. The column accepts null.
     */
    @Column(name = "Triggered")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime triggered;

    /**
     * Both mail columns allow null, so a record can exist with no address and no sent flag.
     * getHasSentMail may return null and must be checked before unboxing.
     */
    @Basic
    @Column(name = "EmailAddress")
    private String emailAddress;

    @Basic
    @Column(name = "HasSentMail")
    private Boolean hasSentMail;

    /**
     * New levels belong at the end, since the column stores each constant's position.
     */
    public enum SEVERITY_TYPE {
        CRITICAL,
        ERROR,
        CAUTION;
    }

    @Override
    public Long getId() {
        return id;
    }

    public AlertHistory setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Returns the stored alert name, which the mapping requires to be non-null once persisted.
     */
    @Override
    public String getName() {
        return name;
    }

    public Long getAlertId() {
        return alertId;
    }

    public AlertHistory setAlertId(Long alertId) {
        this.alertId = alertId;
        return this;
    }

    public AlertHistory setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AlertHistory setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public AlertHistory setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public String getSourceName() {
        return sourceName;
    }

    public AlertHistory setSourceName(String sourceName) {
        this.sourceName = sourceName;
        return this;
    }

    public SEVERITY_TYPE getSeverity() {
        return severity;
    }

    public AlertHistory setSeverity(SEVERITY_TYPE severity) {
        this.severity = severity;
        return this;
    }

    public Boolean getDismissed() {
        return dismissed;
    }

    public AlertHistory setDismissed(Boolean dismissed) {
        this.dismissed = dismissed;
        return this;
    }

    public DateTime getTriggered() {
        return triggered;
    }

    public AlertHistory setTriggered(DateTime triggered) {
        this.triggered = triggered;
        return this;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public AlertHistory setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public Boolean getHasSentMail() {
        return hasSentMail;
    }

    public AlertHistory setHasSentMail(Boolean hasSentMail) {
        this.hasSentMail = hasSentMail;
        return this;
    }
}
