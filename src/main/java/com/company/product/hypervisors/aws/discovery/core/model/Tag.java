/*
 * Persists an AWS tag key/value pair found in a Region as a JPA entity, held in Hibernate's
 * second-level cache with read-write concurrency. A tag hangs directly under its Region, reports
 * its key as its name, and takes its accessibility wholly from that Region. Setters other than
 * setCondition return this for chaining.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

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
 * The entity name is set to aws_Tags, so JPQL queries must refer to this type as aws_Tags rather
 * than Tag.
 */
@Entity(name = "aws_Tags")
@Table(name = "aws_Tags")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Tag implements Identifiable, IdentifiableUuid, Hierarchical {

    /**
     * Despite the COLUMN_ prefix, these hold the Java field names that query code needs; the
     * database columns are TagKey and TagValue.
     */
    public static final String COLUMN_TAG_KEY = "tagKey";
    public static final String COLUMN_TAG_VALUE = "tagValue";

    /**
     * Filled by the database identity column on insert, and null until the tag is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Lazy, so the Region may be an uninitialized proxy until isAccessible or another call on it
     * loads it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    @Basic
    @Column(name = "TagKey", nullable = false)
    private String tagKey;

    /**
     * Unlike tagKey, this column may be null, so a tag can be stored with a key and no value.
     */
    @Basic
    @Column(name = "TagValue")
    private String tagValue;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns the key, so two tags with the same key and different values report the same name.
     */
    @Override
    public String getName() {
        return tagKey;
    }

    public Tag setId(final Long id) {
        this.id = id;
        return this;
    }

    public String getTagKey() {
        return tagKey;
    }

    public Tag setTagKey(final String tagKey) {
        this.tagKey = tagKey;
        return this;
    }

    public String getTagValue() {
        return tagValue;
    }

    public Tag setTagValue(String tagValue) {
        this.tagValue = tagValue;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Tag setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Tag setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Tag setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Region getRegion() {
        return region;
    }

    public Tag setRegion(final Region enterpriseSystem) {
        this.region = enterpriseSystem;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public Hierarchical getParent() {
        return region;
    }

    /**
     * Ignores the tag's own condition: a tag counts as accessible whenever its Region does, even
     * when its condition is not normal. region must be set, or the call throws
     * NullPointerException.
     */
    @Override
    public boolean isAccessible() {
        return getParent().isAccessible();
    }
}
