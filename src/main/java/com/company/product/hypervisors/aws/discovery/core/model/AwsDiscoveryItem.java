/*
 * Persists one AWS discovery account: its name, type, credentials, region list, timestamps and an
 * owned state record. Edits work as a two-copy scheme: the live fields are changed directly,
 * applyEditChanges copies them into the *Previous fields, and rollbackEditChanges copies the
 * snapshot back. Comparing live and previous values through areCriticalChanges or
 * isCredentialChanges tells callers whether an edit touched credentials or regions. Condition and
 * accessibility are not stored; they are derived from the state record.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "aws_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AwsDiscoveryItem implements DiscoveryItem
{
    /**
     * Shared with the accessKey column mapping below so that other code can name the same column.
     */
    public static final String ACCESS_KEY_COLUMN = "accessKey";

    public enum TYPE {
        NORMAL,
        US_GOVCLOUD,
        CHINA_BEIJING
    }

    /**
     * Takes the live values as the accepted baseline. The regions list is copied so that later
     * edits to the live list do not change the snapshot. The type, account id and timestamps are
     * not snapshotted.
     */
    public AwsDiscoveryItem applyEditChanges() {
        this.namePrevious = this.name;
        this.accessKeyPrevious = this.accessKey;
        this.secretAccessKeyPrevious = this.secretAccessKey;
        this.regionsPrevious = this.regions == null ? null : new ArrayList<>(this.regions);
        return this;
    }

    /**
     * Restores the four snapshotted values. Regions get a fresh copy, so the snapshot survives a
     * second edit-and-rollback cycle.
     */
    public AwsDiscoveryItem rollbackEditChanges() {
        this.name = this.namePrevious;
        this.accessKey = this.accessKeyPrevious;
        this.secretAccessKey = this.secretAccessKeyPrevious;
        this.regions = this.regionsPrevious == null ? null : new ArrayList<>(this.regionsPrevious);
        return this;
    }

    /**
     * A name-only edit returns false. Adding "eu-west-1" to a list holding only "us-east-1"
     * returns true, provided CollectionUtils.equals reports the two lists as different.
     */
    public boolean areCriticalChanges()
    {
        return ObjectUtils.notEqual(this.accessKey, this.accessKeyPrevious) ||
                ObjectUtils.notEqual(this.secretAccessKey, this.secretAccessKeyPrevious) ||
                !CollectionUtils.equals(this.regions, this.regionsPrevious);
    }

    /**
     * Narrower than areCriticalChanges because region edits are ignored. This is only meaningful
     * after applyEditChanges has filled the snapshot.
     */
    public boolean isCredentialChanges()
    {
        return ObjectUtils.notEqual(this.accessKey, this.accessKeyPrevious) ||
                ObjectUtils.notEqual(this.secretAccessKey, this.secretAccessKeyPrevious);
    }

    @Override
    public StateInfo getStateInfo()
    {
        return stateInfo;
    }

    public AwsDiscoveryItem setStateInfo(StateInfo stateInfo)
    {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public Stateful.STATE getState()
    {
        // A missing state record counts as INACCESSIBLE, so callers never get null here.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public Long getId() {
        return id;
    }

    public AwsDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public AwsDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public TYPE  getType() {
        return type;
    }

    public AwsDiscoveryItem setType(TYPE    type) {
        this.type = type;
        return this;
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public AwsDiscoveryItem setAccessKey(String accessKey)
    {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretAccessKey()
    {
        return secretAccessKey;
    }

    public AwsDiscoveryItem setSecretAccessKey(String secretAccessKey)
    {
        this.secretAccessKey = secretAccessKey;
        return this;
    }

    public String getAccountId() {
        return accountId;
    }

    public AwsDiscoveryItem setAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AwsDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public AwsDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public AwsDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public List<String> getRegions() {
        return regions;
    }

    public AwsDiscoveryItem setRegions(List<String> regions) {
        this.regions = regions;
        return this;
    }

    /**
     * The field is a Boolean, so it must be set before this call; unboxing null throws
     * NullPointerException.
     */
    @Override
    public boolean getPreventModification() {
        return this.preventModification;
    }

    public AwsDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    /**
     * The account is the top of the hierarchy; Bucket.getParent resolves to this object.
     */
    @Override
    public Hierarchical getParent()
    {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    /**
     * The condition is computed from stateInfo in getCondition, so it cannot be set directly.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * NORMAL unless there is no state record or the state is INACCESSIBLE or ERROR. For example, a
     * state of ERROR yields INACCESSIBLE, which makes isAccessible false.
     */
    @Override
    public CONDITION getCondition() {
        CONDITION condition = CONDITION.NORMAL;
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState()))
            condition = CONDITION.INACCESSIBLE;
        return condition;
    }

    /**
     * Shows the name and access key but not the secret key or any snapshot values.
     */
    @Override
    public String toString()
    {
        return "AccountName='" + name + '\'' + ", accessKey=" + accessKey;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Cascade ALL ties the state record's persistence and removal to this item, and the eager
     * fetch makes getCondition usable after loading.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * This column is non-null, so the snapshot must be filled, for example by applyEditChanges,
     * before the entity is persisted.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;


    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Mapped through a custom Hibernate type, as are the other three credential columns.
     */
    @Basic
    @Column(name = ACCESS_KEY_COLUMN, nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKey;

    @Basic
    @Column(name = "AccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKeyPrevious;

    @Basic
    @Column(name = "SecretAccessKey", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKey;

    @Basic
    @Column(name = "SecretAccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKeyPrevious;

    @Basic
    @Column(name = "AccountId")
    private String accountId;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * Live and previous region lists are stored in separate tables keyed by the same
     * DiscoveryItemId column.
     */
    @ElementCollection
    @CollectionTable(name = "aws_DiscoveryItemsRegions", joinColumns = {@JoinColumn(name = "DiscoveryItemId")})
    @Column(name = "region")
    private List<String> regions;

    @ElementCollection
    @CollectionTable(name = "aws_DiscoveryItemsRegionsPrevious", joinColumns = {@JoinColumn(name = "DiscoveryItemId")})
    @Column(name = "region")
    private List<String> regionsPrevious;
}
