/*
 * Persists one S3 compatible account: its name, credentials, endpoint, region names and pinned
 * key, each paired with a Previous copy that holds the last committed value. Edits go into the
 * plain fields, and areCriticalChanges compares them with the copies. applyEditChanges then
 * commits them into the copies, or rollbackEditChanges puts the copies back. State comes from the
 * cascaded stateInfo record, and the hierarchy condition is computed from that state rather than
 * stored, so setCondition is refused. The account is the root of the hierarchy under which regions
 * and buckets sit, and the Lombok accessors are chained and return the item.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A discovery item represents an S3 compatible account.
 */
@Entity
@Table(name = "s3Compatible_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class S3CompatibleDiscoveryItem implements DiscoveryItem {

    /**
     * Holds the name of both the accessKey field and its column, so it serves the mapping below
     * and property-based queries alike.
     */
    public static final String ACCESS_KEY_COLUMN = "accessKey";

    public static final String END_POINT_COLUMN = "endpoint";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")                                        @Getter @Setter private Long                    id;

    @Basic
    @Column(name = "Name", nullable = false)                    @Getter @Setter private String                  name;

    @Basic
    @Column(name = "NamePrevious", nullable = false)            @Getter @Setter private String                  namePrevious;

    @Basic
    @Column(name = ACCESS_KEY_COLUMN, nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter @Setter private String                  accessKey;

    @Basic
    @Column(name = "AccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter @Setter private String                  accessKeyPrevious;

    @Basic
    @Column(name = "SecretAccessKey", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter @Setter private String                  secretAccessKey;

    @Basic
    @Column(name = "SecretAccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter @Setter private String                  secretAccessKeyPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter @Setter private DateTime                added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter @Setter private DateTime                updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter @Setter private DateTime                viewed;

    @Basic
    @Column(name = "PreventModification", nullable = false)     @Getter @Setter private Boolean                 preventModification;

    @Basic
    @Column(name = "endpoint")                                  @Getter @Setter private String                  endpoint;

    @Basic
    @Column(name = "endpointPrevious")                          @Getter @Setter private String                  endpointPrevious;

    /**
     * Kept in its own collection table keyed by DiscoveryItemId; regionsPrevious uses a second
     * table, so the two lists never share rows.
     */
    @ElementCollection
    @CollectionTable(name = "s3Compatible_DiscoveryItemsRegions", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    @Getter @Setter private List<String>            regions;

    @ElementCollection
    @CollectionTable(name = "s3Compatible_DiscoveryItemsRegionsPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    @Getter @Setter private List<String>            regionsPrevious;


    @Basic
    @Column(name = "pinnedKey")                                 @Getter @Setter private String                  pinnedKey;

    @Basic
    @Column(name = "pinnedKeyPrevious")                         @Getter @Setter private String                  pinnedKeyPrevious;

    @Basic
    @Column(name = "isAcceptNewCertificateAutomatically")       @Getter @Setter private Boolean                 isAcceptNewCertificateAutomatically;


    /**
     * Every persistence operation cascades to the state record, which is fetched eagerly with the
     * item; getState and getCondition read it.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)         @Getter @Setter private S3CompatibleStateInfo         stateInfo;


    /**
     * Commits the current values as the new baseline. regions is copied into a fresh list so later
     * changes to regions cannot alter the snapshot. Afterwards areCriticalChanges returns false
     * until a tracked field changes again.
     */
    public S3CompatibleDiscoveryItem applyEditChanges() {
        this.namePrevious = this.name;
        this.accessKeyPrevious = this.accessKey;
        this.secretAccessKeyPrevious = this.secretAccessKey;
        this.regionsPrevious = this.regions == null ? null : new ArrayList<>(this.regions);
        this.endpointPrevious = this.endpoint == null ? null : this.endpoint;
        this.pinnedKeyPrevious = this.pinnedKey;
        return this;
    }

    /**
     * Reverts the tracked fields to the baseline, copying regionsPrevious into a fresh list so the
     * restored list and the baseline stay independent. Fields without a Previous copy, such as
     * preventModification and stateInfo, keep their current values.
     */
    public S3CompatibleDiscoveryItem rollbackEditChanges() {
        this.name = this.namePrevious;
        this.accessKey = this.accessKeyPrevious;
        this.secretAccessKey = this.secretAccessKeyPrevious;
        this.regions = this.regionsPrevious==null ? null : new ArrayList<>(this.regionsPrevious);
        this.endpoint = this.endpointPrevious==null ? null : this.endpointPrevious;
        this.pinnedKey = this.pinnedKeyPrevious;
        return this;
    }

    /**
     * Reports whether the keys, the region list, the endpoint or the pinned key differ from their
     * baselines. A rename alone returns false: for example, name changed from A to B with
     * everything else equal. Call it before applyEditChanges, since that call makes every pair
     * equal.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(this.accessKey, this.accessKeyPrevious)
                || ObjectUtils.notEqual(this.secretAccessKey, this.secretAccessKeyPrevious)
                || !CollectionUtils.equals(this.regions, this.regionsPrevious)
                || ObjectUtils.notEqual(this.endpoint, this.endpointPrevious)
                || ObjectUtils.notEqual(this.pinnedKey, this.pinnedKeyPrevious);

    }

    @Override
    public Stateful.STATE getState() {
        // A missing state record reads as INACCESSIBLE rather than null.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    /**
     * Checks if two hierarchy items share the same discovery item
     */
    @Override
    public boolean sharesSameDiscoveryItem(Hierarchical item) {
        if (item == null) {
            return false;
        }

        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
        TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);
        return di != null && typeInfoDi.getType().equals(typeInfoThis.getType()) && di.getId().equals(this.getId());
    }

    @Override
    public boolean getPreventModification() {
        return this.preventModification;
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Always throws, because the condition is derived from stateInfo and has no field to store
        // it in.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Starts from NORMAL and switches to INACCESSIBLE for a missing record or for an
        // INACCESSIBLE or ERROR state; every other state maps to NORMAL.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String toString() {
        return "AccountName='" + name + "', accessKey=" + accessKey;
    }


    /**
     * When the endpoint contains the domain value of the provider constant, the public IP is
     * appended: key K and IP H give K,ip=H. Any other endpoint stores K unchanged. The endpoint
     * must be set before this is called.
     */
    public S3CompatibleDiscoveryItem setPinnedKey(String pinnedKey, String publicIp ){
        if( endpoint.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SYNOLOGYC2.getValue()) ){
            this.pinnedKey=  pinnedKey + ",ip="+publicIp;
        }
        else{
            this.pinnedKey=  pinnedKey;
        }

        return this;
    }

    /**
     * Returns the part before the first comma, undoing the suffix added by setPinnedKey: K,ip=H
     * gives K, and a plain K stays K. Null and empty keys are returned unchanged.
     */
    public String getPinnedKeyWithoutIp() {
        if (pinnedKey != null && !pinnedKey.isEmpty()) {
            return pinnedKey.split(",")[0];
        }
        return pinnedKey;
    }

}
