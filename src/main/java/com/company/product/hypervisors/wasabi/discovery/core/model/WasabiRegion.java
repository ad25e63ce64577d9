/*
 * Persisted region under a discovery item, the middle level between the item and its buckets. A
 * required link to the owning item serves as both its discovery item and its hierarchy parent.
 * Accessibility combines the region's own condition with the parent's. Setters return the instance
 * for chaining.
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
@Table(name = "wasabi_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WasabiRegion implements Identifiable, IdentifiableUuid, Hierarchical,
    DiscoveryItemAware<WasabiDiscoveryItem> {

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
   * Non-nullable, and isAccessible calls isNormal on it without a null check, so it must be set
   * before the region is used.
   */
  @Basic
  @Column(name = "Condition", nullable = false)
  private CONDITION condition;

  /**
   * Lazy, so the owning item may be loaded only when first reached, for example when a bucket
   * resolves its discovery item through this region.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "DiscoveryItemId", nullable = false)
  private WasabiDiscoveryItem discoveryItem;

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

  public WasabiRegion setId(Long id) {
    this.id = id;
    return WasabiRegion.this;
  }

  @Override
  public String getName() {
    return name;
  }

  public WasabiRegion setName(String name) {
    this.name = name;
    return WasabiRegion.this;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public WasabiRegion setUuid(String uuid) {
    this.uuid = uuid;
    return WasabiRegion.this;
  }

  /**
   * No separate parent setter exists; this also sets what getParent returns.
   */
  public WasabiRegion setDiscoveryItem(WasabiDiscoveryItem discoveryItem) {
    this.discoveryItem = discoveryItem;
    return WasabiRegion.this;
  }

  public DateTime getAdded() {
    return added;
  }

  public WasabiRegion setAdded(DateTime added) {
    this.added = added;
    return this;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public WasabiRegion setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  @Override
  public WasabiDiscoveryItem getDiscoveryItem() {
    return discoveryItem;
  }

  @Override
  public Hierarchical getParent() {
    return discoveryItem;
  }

  @Override
  public boolean isAccessible() {
    // True only when this region's condition is normal and the item above it is accessible, which
    // in turn needs a state record in neither INACCESSIBLE nor ERROR.
    return condition.isNormal() && getParent().isAccessible();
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
    return "Region{"
        + "name='" + name + '\''
        + ", uuid='" + uuid + '\''
        + '}';
  }
}
