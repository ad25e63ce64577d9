/*
 * Hibernate entity for a container row. It is identified by a required source vid and source type,
 * with a required position and monitored flag, plus an optional source id, exclude-children flag
 * and discovery item id. Rows go through Hibernate's READ_WRITE second-level cache. Equality and
 * hashing use only the generated id, so two loaded copies of the same row compare equal whatever
 * their other fields hold.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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

import java.util.Objects;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "vmware_MonitoringContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MonitoringContainer implements Identifiable, HasSourceVid {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column mapping declares this not null, so the row needs a position before it is saved.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceId", nullable = true)
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private String sourceType;

    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored;

    /**
     * This is a nullable Boolean, so callers reading getExcludeChildren must handle null as well
     * as true and false.
     */
    @Basic
    @Column(name = "IsExcludeChildren", nullable = true)
    private Boolean isExcludeChildren;

    @Basic
    @Column(name = "DiscoveryItemId", nullable = true)
    private Long discoveryItemId;

    /**
     * Attribute names for queries. FIELD_IS_MONITORED is the field name isMonitored, not the
     * accessor name getMonitored, because the entity uses field access.
     */
    public static final String FIELD_SOURCE_TYPE = "sourceType";
    public static final String FIELD_IS_MONITORED = "isMonitored";
    public static final String FIELD_DISCOVERY_ITEM_ID = "discoveryItemId";
    public static final String FIELD_SOURCE_VID = "sourceVid";

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return sourceVid;
    }

    public MonitoringContainer setId(Long id) {
        this.id = id;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public MonitoringContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public MonitoringContainer setSourceId(Long sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    public MonitoringContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public String getSourceType() {
        return sourceType;
    }

    public MonitoringContainer setSourceType(String sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public Boolean getMonitored() {
        return isMonitored;
    }

    public MonitoringContainer setMonitored(Boolean monitored) {
        isMonitored = monitored;
        return this;
    }

    public Boolean getExcludeChildren() {
        return isExcludeChildren;
    }

    public MonitoringContainer setExcludeChildren(Boolean excludeChildren) {
        isExcludeChildren = excludeChildren;
        return this;
    }

    public Long getDiscoveryItemId() {
        return discoveryItemId;
    }

    public MonitoringContainer setDiscoveryItemId(Long discoveryItemId) {
        this.discoveryItemId = discoveryItemId;
        return this;
    }

    /**
     * Using instanceof rather than getClass lets a Hibernate proxy subclass compare equal to a
     * loaded instance. Two unsaved instances, both with null ids, also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MonitoringContainer)) return false;
        MonitoringContainer that = (MonitoringContainer) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes the id alone, so a new instance's hash changes when the identity id is assigned on
     * persist. An instance added to a HashSet before saving is not found there afterwards.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
