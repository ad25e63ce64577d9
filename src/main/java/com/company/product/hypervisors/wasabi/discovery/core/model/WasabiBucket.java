/*
 * Persisted bucket found by discovery, the lowest level of a bucket, region and discovery item
 * hierarchy. It holds no direct link to the discovery item; both getDiscoveryItem and getParent
 * reach it through the region, which is loaded eagerly with the bucket. Accessibility combines the
 * bucket's own condition with that of the item above it. Setters return the instance for chaining.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
@Table(name = "wasabi_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WasabiBucket implements Identifiable, IdentifiableUuid, Hierarchical,
    DiscoveryItemAware<WasabiDiscoveryItem> {

  /**
   * Holds the name of the region field, for places that name that property as a string.
   */
  public static final String COLUMN_REGION = "region";

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @Column(name = "Uuid", nullable = false)
  private String uuid;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  /**
   * Required and eager, so every loaded bucket carries its region, which the parent and discovery
   * item lookups below rely on.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "RegionId", nullable = false)
  private WasabiRegion region;

  /**
   * Unlike the region's condition this column allows null, and a null condition makes the bucket
   * inaccessible.
   */
  @Basic
  @Column(name = "Condition", nullable = true)
  private CONDITION condition;

  @Basic
  @Column(name = "SupportObjectLock", nullable = true)
  private Boolean supportObjectLock;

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

  public WasabiBucket setId(Long id) {
    this.id = id;
    return WasabiBucket.this;
  }

  @Override
  public String getName() {
    return name;
  }

  public WasabiBucket setName(String name) {
    this.name = name;
    return WasabiBucket.this;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public WasabiBucket setUuid(String uuid) {
    this.uuid = uuid;
    return WasabiBucket.this;
  }

  public WasabiRegion getRegion() {
    return region;
  }

  public WasabiBucket setRegion(WasabiRegion region) {
    this.region = region;
    return WasabiBucket.this;
  }

  public DateTime getAdded() {
    return added;
  }

  public WasabiBucket setAdded(DateTime added) {
    this.added = added;
    return WasabiBucket.this;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public WasabiBucket setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }
  public Boolean getSupportObjectLock() {
    return supportObjectLock;
  }

  public WasabiBucket setSupportObjectLock(Boolean supportObjectLock) {
    this.supportObjectLock = supportObjectLock;
    return WasabiBucket.this;
  }
  /**
   * A bucket's discovery item is the one that owns its region.
   */
  @Override
  public WasabiDiscoveryItem getDiscoveryItem() {
    return getRegion().getDiscoveryItem();
  }

  /**
   * Returns the discovery item, not the region, so walking upward from a bucket skips the region
   * level.
   */
  @Override
  public Hierarchical getParent() {
    return getRegion().getDiscoveryItem();
  }

  @Override
  public boolean isAccessible() {
    // Needs a non-null, normal condition and an accessible parent; a null condition returns false
    // before the parent is read. Since the parent is the discovery item, the region's condition is
    // not consulted: a NORMAL bucket under an accessible item reads as accessible whatever its
    // region's condition is.
    return condition != null && condition.isNormal() && getParent().isAccessible();
  }

  @Override
  public CONDITION getCondition() {
    return condition;
  }

  @Override
  public void setCondition(CONDITION condition) {
    this.condition = condition;
  }

  @Override
  public String toString() {
    return "Bucket{"
        + "name='" + name + '\''
        + ", uuid='" + uuid + '\''
        + '}';
  }
}
