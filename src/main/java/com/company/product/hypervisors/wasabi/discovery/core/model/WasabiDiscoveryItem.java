/*
 * Persisted discovery item, the root of the region and bucket hierarchy, holding name, keys and
 * region list together with a last-accepted copy of each. Edits go to the live fields;
 * applyEditChanges copies them into the previous fields, rollbackEditChanges copies them back, and
 * areCriticalChanges compares the two sets. Condition and state are derived from the linked state
 * record rather than stored, and the condition cannot be set directly. The key columns are stored
 * through an encrypting column type.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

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

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "wasabi_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WasabiDiscoveryItem implements DiscoveryItem {

  /**
   * Used as the access-key column name in the mapping below, so the name exists as one constant.
   */
  public static final String ACCESS_KEY_COLUMN = "accessKey";

  public enum TYPE {
    WASABI
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   * Required one-to-one link; saves and deletes cascade to the state record, and eager loading
   * lets getState and getCondition read it directly.
   */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @JoinColumn(name = "StateInfoId", nullable = false)
  private StateInfo stateInfo;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  /**
   * Each ...Previous column holds the accepted value of its live twin and is non-nullable, so it
   * must be filled, for instance by applyEditChanges, before the first save.
   */
  @Basic
  @Column(name = "NamePrevious", nullable = false)
  private String namePrevious;

  @Basic
  @Column(name = "Type", nullable = false)
  private TYPE type;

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

  @ElementCollection
  @CollectionTable(name = "wasabi_DiscoveryItemsRegions", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
  @Column(name = "region")
  private List<String> regions;

  @ElementCollection
  @CollectionTable(name = "wasabi_DiscoveryItemsRegionsPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
  @Column(name = "region")
  private List<String> regionsPrevious;

  /**
   * Accepts the current edit. The region list is copied into a new ArrayList so later changes to
   * the live list leave the accepted one intact; a null list stays null.
   */
  public WasabiDiscoveryItem applyEditChanges() {
    this.namePrevious = name;

    this.accessKeyPrevious = accessKey;
    this.secretAccessKeyPrevious = secretAccessKey;

    this.regionsPrevious = regions == null ? null : new ArrayList<>(regions);

    return this;
  }

  /**
   * Reverse of applyEditChanges, again copying the list so the two fields never share one
   * instance. Type, timestamps, flags and the state record are left as they are.
   */
  public WasabiDiscoveryItem rollbackEditChanges() {
    this.name = namePrevious;

    this.accessKey = accessKeyPrevious;
    this.secretAccessKey = secretAccessKeyPrevious;

    this.regions = regionsPrevious == null ? null : new ArrayList<>(regionsPrevious);

    return this;
  }

  /**
   * Only the two keys and the region list count, not the name: renaming alone leaves this false,
   * while changing just the secret key makes it true. ObjectUtils.notEqual treats two nulls as
   * equal.
   */
  public boolean areCriticalChanges() {
    return ObjectUtils.notEqual(accessKey, accessKeyPrevious)
        || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
        || !CollectionUtils.equals(regions, regionsPrevious);
  }

  @Override
  public StateInfo getStateInfo() {
    return stateInfo;
  }

  public WasabiDiscoveryItem setStateInfo(StateInfo stateInfo) {
    this.stateInfo = stateInfo;
    return this;
  }

  @Override
  public Stateful.STATE getState() {
    // A missing state record reads as INACCESSIBLE rather than failing.
    return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
  }

  @Override
  public Long getId() {
    return id;
  }

  public WasabiDiscoveryItem setId(Long id) {
    this.id = id;
    return WasabiDiscoveryItem.this;
  }

  @Override
  public String getName() {
    return name;
  }

  public WasabiDiscoveryItem setName(String name) {
    this.name = name;
    return WasabiDiscoveryItem.this;
  }

  public TYPE getType() {
    return type;
  }

  public WasabiDiscoveryItem setType(TYPE type) {
    this.type = type;
    return WasabiDiscoveryItem.this;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public WasabiDiscoveryItem setAccessKey(String accessKey) {
    this.accessKey = accessKey;
    return WasabiDiscoveryItem.this;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public WasabiDiscoveryItem setSecretAccessKey(String secretAccessKey) {
    this.secretAccessKey = secretAccessKey;
    return WasabiDiscoveryItem.this;
  }

  public DateTime getAdded() {
    return added;
  }

  public WasabiDiscoveryItem setAdded(DateTime added) {
    this.added = added;
    return WasabiDiscoveryItem.this;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public WasabiDiscoveryItem setUpdated(DateTime updated) {
    this.updated = updated;
    return WasabiDiscoveryItem.this;
  }

  public DateTime getViewed() {
    return viewed;
  }

  public WasabiDiscoveryItem setViewed(DateTime viewed) {
    this.viewed = viewed;
    return WasabiDiscoveryItem.this;
  }

  public List<String> getRegions() {
    return regions;
  }

  public WasabiDiscoveryItem setRegions(List<String> regions) {
    this.regions = regions;
    return WasabiDiscoveryItem.this;
  }

  @Override
  public boolean getPreventModification() {
    return preventModification;
  }

  public WasabiDiscoveryItem setPreventModification(Boolean preventModification) {
    this.preventModification = preventModification;
    return this;
  }

  /**
   * Resolves the discovery item behind the given node, then requires the same inventory type and
   * the same id, so items of different types sharing an id do not match. A null argument returns
   * false at once.
   */
  @Override
  public boolean sharesSameDiscoveryItem(Hierarchical item) {
    if (item == null) {
      return false;
    }

    DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
    TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
    TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);

    return di != null
        && typeInfoDi.getType().equals(typeInfoThis.getType())
        && di.getId().equals(this.getId());
  }

  /**
   * Root of the hierarchy, so upward accessibility checks from regions and buckets end here.
   */
  @Override
  public Hierarchical getParent() {
    return null;
  }

  @Override
  public boolean isAccessible() {
    // getCondition never returns null, so this is true exactly when a state record exists whose
    // state is neither INACCESSIBLE nor ERROR.
    return getCondition() != null && getCondition().isNormal();
  }

  @Override
  public void setCondition(Hierarchical.CONDITION condition) {
    // The condition is derived from the state record, so writes are refused; change the state
    // record instead.
    throw new FeatureNotSupportedException();
  }

  @Override
  public Hierarchical.CONDITION getCondition() {
    Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    // Starts from NORMAL and falls to INACCESSIBLE only in these three cases; any other state,
    // such as OK, keeps NORMAL.
    if ((stateInfo == null) || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
      condition = Hierarchical.CONDITION.INACCESSIBLE;
    }

    return condition;
  }

  @Override
  public String toString() {
    return "AccountName='" + name + '\'' +
        ", accessKey=" + accessKey;
  }
}
