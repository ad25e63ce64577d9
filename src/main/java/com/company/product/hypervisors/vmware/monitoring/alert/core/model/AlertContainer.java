/*
 * Maps each row of the vmware_AlertContainers table to a mutable JPA entity whose setters return
 * the same instance, so a row can be built in one chained expression and then persisted. Hibernate
 * reads and writes the fields directly, and the database assigns the id on insert. AlertObject
 * refers to rows of this table through its eagerly fetched sourceParent association, joined on
 * SourceParentId.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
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
 * Second-level caching is switched off for this entity, so loaded instances are not shared through
 * a cache across sessions.
 */
@Entity
@Table(name = "vmware_AlertContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AlertContainer implements Identifiable {

    /**
     * Each constant equals the Java field name it stands for. With field access these are the
     * entity's property names, so FIELD_IS_MONITORED is "isMonitored" even though the accessors
     * are getMonitored and setMonitored.
     */
    public static final String FIELD_ALERT_ID = "alertId";
    public static final String FIELD_IS_MONITORED = "isMonitored";
    public static final String FIELD_SOURCE_VID = "sourceVid";
    public static final String FIELD_SOURCE_TYPE = "sourceType";
    public static final String FIELD_DISCOVERY_ITEM_ID = "discoveryItemId";

    /**
     * Stays null until the entity is inserted, because IDENTITY lets the database generate the
     * key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    /**
     * Unlike AlertObject, whose SourceId column is non-null, a container may be saved without a
     * source id.
     */
    @Basic
    @Column(name = "SourceId", nullable = true)
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private VmwareConstants.TYPE sourceType;

    @Basic
    @Column(name = "DiscoveryItemId", nullable = true)
    private Long discoveryItemId;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Boxed and null on a fresh instance, yet the mapping requires a value before insert. Unboxing
     * getMonitored() in a condition throws NullPointerException while it is unset.
     */
    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored;

    /**
     * Converted to and from its column by the named custom Hibernate type rather than by a
     * standard JPA temporal mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public Long getId() {
        return id;
    }

    public AlertContainer setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Satisfies Identifiable by reporting the source VID as the name, so it is null until
     * setSourceVid is called.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    public Long getAlertId() {
        return alertId;
    }

    public AlertContainer setAlertId(Long alertId) {
        this.alertId = alertId;
        return this;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public AlertContainer setSourceId(Long sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public AlertContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public Long getDiscoveryItemId() {
        return discoveryItemId;
    }

    public AlertContainer setDiscoveryItemId(Long discoveryItemId) {
        this.discoveryItemId = discoveryItemId;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public AlertContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public Boolean getMonitored() {
        return isMonitored;
    }

    public AlertContainer setMonitored(Boolean monitored) {
        isMonitored = monitored;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlertContainer setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public VmwareConstants.TYPE getSourceType() {
        return sourceType;
    }

    public AlertContainer setSourceType(VmwareConstants.TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }
}
