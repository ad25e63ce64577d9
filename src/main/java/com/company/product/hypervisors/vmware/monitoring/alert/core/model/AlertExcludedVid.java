/*
 * Maps each row of vmware_AlertExcludedVids to an entity that pairs an alert id with one excluded
 * VID string and the time it was added. Setters return the instance for chaining, and the id is
 * generated by the database on insert.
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
@Table(name = "vmware_AlertExcludedVids")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AlertExcludedVid implements Identifiable {
    /**
     * Equals the field name alertId. It is the only property given a named constant here.
     */
    public static final String FIELD_ALERT_ID = "alertId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    /**
     * Required by the mapping, so it must be set before the row is persisted.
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

    public AlertExcludedVid setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Always returns null, because this entity has no name field; callers of Identifiable.getName
     * get nothing to display.
     */
    @Override
    public String getName() {
        return null;
    }

    public Long getAlertId() {
        return alertId;
    }

    public AlertExcludedVid setAlertId(Long alertId) {
        this.alertId = alertId;
        return this;
    }

    public String getExcludedVid() {
        return excludedVid;
    }

    public AlertExcludedVid setExcludedVid(String excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlertExcludedVid setAdded(DateTime added) {
        this.added = added;
        return this;
    }
}
