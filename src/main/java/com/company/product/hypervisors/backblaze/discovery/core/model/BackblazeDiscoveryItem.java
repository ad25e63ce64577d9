/*
 * Stores a Backblaze account connection as a JPA discovery item: name, region, encrypted access
 * and secret keys, a pinned key and an auto-accept flag. Each editable field except that flag has
 * a Previous copy holding the last accepted value. Edits go into the live fields first.
 * applyEditChanges then accepts them by copying them into the Previous fields, rollbackEditChanges
 * restores the live fields from the copies, and areCriticalChanges compares the two sets in
 * between. The condition is derived from the eagerly loaded state info and cannot be set directly.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CommonUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "backblaze_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeDiscoveryItem implements DiscoveryItem {

    public static final String ACCESS_KEY_COLUMN = "accessKey";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    /**
     * The accepted copies of name and keys are non-null columns, so they need values, for instance
     * from applyEditChanges, before the item is first saved.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;
    /**
     * Key values pass through the custom encrypted-string Hibernate type on their way to and from
     * the column; the other key columns use the same type.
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

    @Basic
    @Column(name = "region")
    private String region;

    @Basic
    @Column(name = "regionPrevious")
    private String regionPrevious;

    @Basic
    @Column(name = "pinnedKey")
    private String pinnedKey;

    @Basic
    @Column(name = "pinnedKeyPrevious")
    private String pinnedKeyPrevious;

    @Basic
    @Column(name = "isAutoAcceptNewCert")
    private Boolean isAutoAcceptNewCert;

    /**
     * Every operation cascades to the state info, so saving or deleting this item also saves or
     * deletes it; the join column is required.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private BackblazeStateInfo stateInfo;

    /**
     * Accepts the current values by copying name, keys, region and pinned key into the Previous
     * fields. isAutoAcceptNewCert has no copy and is not tracked. The region ternary gives the
     * same result as a plain copy.
     */
    public BackblazeDiscoveryItem applyEditChanges()
    {
        this.namePrevious = this.name;
        this.accessKeyPrevious = this.accessKey;
        this.secretAccessKeyPrevious = this.secretAccessKey;
        this.regionPrevious = this.region == null ? null : this.region;
        this.pinnedKeyPrevious = this.pinnedKey;
        return this;
    }

    /**
     * Undoes edits not yet accepted by restoring name, keys, region and pinned key from the
     * Previous fields; anything changed since the last applyEditChanges is lost.
     */
    public BackblazeDiscoveryItem rollbackEditChanges()
    {
        this.name = this.namePrevious;
        this.accessKey = this.accessKeyPrevious;
        this.secretAccessKey = this.secretAccessKeyPrevious;
        this.region = this.regionPrevious == null ? null : this.regionPrevious;
        this.pinnedKey = this.pinnedKeyPrevious;
        return this;
    }

    /**
     * True when the access key, secret key or pinned key differs from its accepted copy. Nulls
     * compare equal to each other. Example: if only the region or name changed, every comparison
     * is equal and the result is false.
     */
    public boolean areCriticalChanges()
    {
        return    ObjectUtils.notEqual(accessKey, accessKeyPrevious)
                || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
                || ObjectUtils.notEqual(pinnedKey, pinnedKeyPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        // With no state info this reports INACCESSIBLE instead of returning null.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean sharesSameDiscoveryItem(Hierarchical item)
    {
        if(item == null) return false;
        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
        TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);
        // The inventory types and the ids must both match. A different kind of discovery item that
        // happens to share the numeric id therefore returns false.
        return di != null && typeInfoDi.getType().equals(typeInfoThis.getType()) && di.getId().equals(getId());
    }

    @Override
    public boolean getPreventModification() {
        // Unboxes the stored Boolean; the column is declared non-null.
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        // A discovery item is the root of the hierarchy; buckets name it as their parent.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // The condition is derived from stateInfo in getCondition, so setting it is refused with
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public CONDITION getCondition() {
        CONDITION condition = CONDITION.NORMAL;
        // Missing state info, INACCESSIBLE and ERROR all map to INACCESSIBLE. Every other state,
        // such as OK, leaves NORMAL.
        if(stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String toString() {
        return "AccountName='" + name + '\'' + ", accessKey=" + accessKey;
    }
}
