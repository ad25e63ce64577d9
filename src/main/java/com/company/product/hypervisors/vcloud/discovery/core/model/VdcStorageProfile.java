/*
 * A JPA entity, cached read-write and stored in vcloud_VirtualDatacentersStorageProfiles, that
 * exposes a datacenter storage profile through the generic Storage interface. It stores the
 * profile's name, uuid, details link, nullable capacity and free space, owning datacenter,
 * timestamps and a condition. Allocated and consumed space are derived from capacity and free
 * space, with null read as 0. The other Storage metrics return fixed values. Its state is mapped
 * from the stored condition, and its parent is the owning datacenter.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * A vCloud's organization's virtual DC storage profile descriptor.
 */
@Entity
@Table(name = "vcloud_VirtualDatacentersStorageProfiles")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VdcStorageProfile implements Identifiable, Hierarchical, Storage {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  @Basic
  @Column(name = "Uuid", nullable = false)
  private String uuid;

  @Basic
  @Column(name = "LinkToDetails", nullable = false)
  private String linkToDetails;

  /**
   * Capacity and free space may be null in the database. Their getters report null as 0.
   */
  @Basic
  @Column(name = "Capacity", nullable = true)
  private Long capacity;

  @Basic
  @Column(name = "FreeSpace", nullable = true)
  private Long freeSpace;

  @ManyToOne
  @JoinColumn(name = "VdcId", nullable = true)
  private VirtualDatacenter usedInVdc;

  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;

  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;

  @Basic
  @Column(name = "Condition", nullable = false)
  private CONDITION condition;

  @Override public Long getId() {
    return id;
  }

  /**
   * Unlike the other entities here, the id can be assigned directly, although the identity column
   * normally generates it.
   */
  public VdcStorageProfile setId(Long id) {
    this.id = id;
    return this;
  }

  @Override public String getName() {
    return name;
  }

  public VdcStorageProfile setName(String name) {
    this.name = name;
    return this;
  }

  @Override public String getUuid() {
    return uuid;
  }

  public VdcStorageProfile setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public String getLinkToDetails() {
    return linkToDetails;
  }

  public VdcStorageProfile setLinkToDetails(String linkToDetails) {
    this.linkToDetails = linkToDetails;
    return this;
  }

  /**
   * Returning 0 for null avoids unboxing a null Long, both here and in getAllocated's subtraction.
   */
  @Override public long getCapacity() {
    if(capacity == null) {
      return 0;
    }
    return capacity;
  }

  public VdcStorageProfile setCapacity(Long capacity) {
    this.capacity = capacity;
    return this;
  }

  @Override public long getFreeSpace() {
    if(freeSpace == null) {
      return 0;
    }
    return freeSpace;
  }

  public VdcStorageProfile setFreeSpace(Long freeSpace) {
    this.freeSpace = freeSpace;
    return this;
  }

  public VirtualDatacenter getUsedInVdc() {
    return usedInVdc;
  }

  public VdcStorageProfile setUsedInVdc(VirtualDatacenter usedInVdc) {
    this.usedInVdc = usedInVdc;
    return this;
  }

  public DateTime getAdded() {
    return added;
  }

  public VdcStorageProfile setAdded(DateTime added) {
    this.added = added;
    return this;
  }

  @Override public DateTime getUpdated() {
    return updated;
  }

  public VdcStorageProfile setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  /**
   * This method and those following it up to getTypeName return constants and read no stored data.
   * Online is always true, both ratios are 0, location and type names are null, compression is
   * DISABLED and deduplication is false.
   */
  @Override public boolean isOnline() {
    return true;
  }

  @Override public int getCompressionRatio() {
    return 0;
  }

  @Override public int getDeduplicationRatio() {
    return 0;
  }

  @Override public String getLocationName() {
    return null;
  }

  /**
   * Computed as capacity minus free space. For example, 1000 and 250 give 750, and both null give
   * 0. A null capacity with a free space of 250 gives -250.
   */
  @Override public long getAllocated() {
    return getCapacity() - getFreeSpace();
  }

  @Override public COMPRESSION getCompression() {
    return COMPRESSION.DISABLED;
  }

  @Override public Boolean getDeduplication() {
    return false;
  }

  @Override public String getTypeName() {
    return null;
  }

  /**
   * Consumed space is reported the same as allocated space.
   */
  @Override public long getConsumed() {
    return getAllocated();
  }

  /**
   * NORMAL maps to OK, while NOT_FOUND and INACCESSIBLE both map to INACCESSIBLE. Any other
   * constant falls out of the switch and throws FeatureNotSupportedException. A null condition
   * makes the enum switch throw NullPointerException.
   */
  @Override public Stateful.STATE getState() {
    switch(getCondition()) {
      case NORMAL:
        return Stateful.STATE.OK;
      case NOT_FOUND:
        return Stateful.STATE.INACCESSIBLE;
      case INACCESSIBLE:
        return Stateful.STATE.INACCESSIBLE;
    }
    throw new FeatureNotSupportedException();
  }

  @Override public Hierarchical getParent() {
    return usedInVdc;
  }

  @Override public CONDITION getCondition() {
    return condition;
  }

  @Override public void setCondition(CONDITION condition) {
    this.condition = condition;
  }

  /**
   * Requires both the parent datacenter and this profile to report normal. usedInVdc must be set
   * first, because getParent() is dereferenced without a null check.
   */
  @Override public boolean isAccessible() {
    return getParent().getCondition().isNormal() && getCondition().isNormal();
  }
}
