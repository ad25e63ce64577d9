/*
 * Maps each row of vmware_AlertObjects to an entity that links an alert id to one source object.
 * The object is identified by both a numeric source id and a VID, and carries its type, position,
 * template flag and the time it was added. Each object may point at one AlertContainer through
 * sourceParent, which Hibernate loads together with the object. Fields are accessed directly, ids
 * come from the database on insert, and setters return the instance for chaining.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.model.Identifiable;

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

@Entity
@Table(name = "vmware_AlertObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AlertObject implements Identifiable {

    /**
     * Each constant equals its field name. FIELD_SOURCE_PARENT names the association, and
     * FIELD_IS_TEMPLATE keeps the "is" prefix that the getTemplate and setTemplate accessors drop.
     */
    public static final String FIELD_ALERT_ID = "alertId";
    public static final String FIELD_SOURCE_VID = "sourceVid";
    public static final String FIELD_DISCOVERY_ITEM_ID = "discoveryItemId";
    public static final String FIELD_SOURCE_PARENT = "sourceParent";
    public static final String FIELD_IS_TEMPLATE = "isTemplate";
    public static final String FIELD_SOURCE_TYPE = "sourceType";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    /**
     * Required here, whereas the same column on AlertContainer accepts null.
     */
    @Basic
    @Column(name = "SourceId", nullable = false)
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private VmwareConstants.TYPE sourceType;

    /**
     * EAGER fetching loads the container each time an AlertObject is loaded. A null SourceParentId
     * gives a null sourceParent, for objects that have no container.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceParentId", nullable = true)
    private AlertContainer sourceParent;

    @Basic
    @Column(name = "DiscoveryItemId", nullable = true)
    private Long discoveryItemId;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * The column name is lowercase isTemplate, unlike the capitalised names of the other columns.
     * The boxed value is null until set, and the mapping requires it before insert.
     */
    @Basic
    @Column(name = "isTemplate", nullable = false)
    private Boolean isTemplate;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public Long getId() {
        return id;
    }

    public AlertObject setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Reports the source VID as the Identifiable name, the same way AlertContainer does.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    public Long getAlertId() {
        return alertId;
    }

    public AlertObject setAlertId(Long alertId) {
        this.alertId = alertId;
        return this;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public AlertObject setSourceId(Long sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public AlertObject setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public VmwareConstants.TYPE getSourceType() {
        return sourceType;
    }

    public AlertObject setSourceType(VmwareConstants.TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public AlertContainer getSourceParent() {
        return sourceParent;
    }

    /**
     * No cascade is declared, so the container passed here must already be persisted when this
     * object is flushed; otherwise Hibernate has no id to write into SourceParentId.
     */
    public AlertObject setSourceParent(AlertContainer sourceParent) {
        this.sourceParent = sourceParent;
        return this;
    }

    public Long getDiscoveryItemId() {
        return discoveryItemId;
    }

    public AlertObject setDiscoveryItemId(Long discoveryItemId) {
        this.discoveryItemId = discoveryItemId;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public AlertObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public Boolean getTemplate() {
        return isTemplate;
    }

    public AlertObject setTemplate(Boolean template) {
        isTemplate = template;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlertObject setAdded(DateTime added) {
        this.added = added;
        return this;
    }
}
