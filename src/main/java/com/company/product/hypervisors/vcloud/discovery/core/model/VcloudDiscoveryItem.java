/*
 * A JPA entity, cached read-write and stored in vcloud_DiscoveryItems, that holds a discovery
 * target's name, host, port, username and password, each paired with a "previous" copy, plus
 * timestamps, three flags and an eagerly loaded StateInfo. Edits are staged. Setters change the
 * current values, areCriticalChanges compares them with the previous copies, and then either
 * applyEditChanges commits them or rollbackEditChanges restores them. The item's condition is
 * never stored; getCondition derives it from StateInfo, and setCondition is rejected. Every setter
 * returns this, so calls can be chained.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vcloud_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VcloudDiscoveryItem implements DiscoveryItem {

  /**
   * The database identity column assigns the id, so it stays null until the entity is first
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   * StateInfo loads together with the item, and every persistence operation on the item cascades
   * to it. The join column is not nullable, so a StateInfo must be set before the item is saved.
   */
  @SuppressWarnings("JpaAttributeTypeInspection")
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @JoinColumn(name = "StateInfoId", nullable = false)
  private StateInfo stateInfo;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  /**
   * Each *Previous field holds the last committed value of its counterpart. Only applyEditChanges
   * and rollbackEditChanges copy values between the two sets.
   */
  @Basic
  @Column(name = "NamePrevious", nullable = false)
  private String namePrevious;

  @Basic
  @Column(name = "Host", nullable = false)
  private String host;

  @Basic
  @Column(name = "HostPrevious", nullable = false)
  private String hostPrevious;

  @Basic
  @Column(name = "Port", nullable = false)
  private Integer port;

  @Basic
  @Column(name = "PortPrevious", nullable = false)
  private Integer portPrevious;

  @Basic
  @Column(name = "Username", nullable = false)
  private String username;

  @Basic
  @Column(name = "UsernamePrevious", nullable = false)
  private String usernamePrevious;

  @Basic
  @Column(name = "Password", nullable = false)
  @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
  private String password;

  @Basic
  @Column(name = "PasswordPrevious", nullable = false)
  @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
  private String passwordPrevious;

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
  @Column(name = "ConfirmToProceed", nullable = false)
  private Boolean confirmToProceed;

  @Basic
  @Column(name = "Confirmed", nullable = false)
  private Boolean confirmed;

  /**
   * Commits staged edits by copying the five current fields over their previous copies. Afterwards
   * areCriticalChanges returns false until a setter changes host, port, username or password
   * again. The confirm flags are left untouched.
   */
  public VcloudDiscoveryItem applyEditChanges() {
    namePrevious = name;
    hostPrevious = host;
    portPrevious = port;
    usernamePrevious = username;
    passwordPrevious = password;
    return this;
  }

  /**
   * Undoes staged edits by copying the previous values back over all five current fields,
   * including name. It then sets confirmToProceed to false and confirmed to true, so the restored
   * item counts as settled.
   */
  public VcloudDiscoveryItem rollbackEditChanges() {
    name = namePrevious;
    host = hostPrevious;
    port = portPrevious;
    username = usernamePrevious;
    password = passwordPrevious;
    confirmToProceed = false;
    confirmed = true;
    return this;
  }

  /**
   * Name is left out, so a rename alone is not critical. ObjectUtils.notEqual counts two nulls as
   * equal. For example, port 443 against portPrevious 8443 gives true, while matching values in
   * all four pairs give false.
   */
  public boolean areCriticalChanges() {
    return ObjectUtils.notEqual(host, hostPrevious) ||
      ObjectUtils.notEqual(port, portPrevious) ||
      ObjectUtils.notEqual(username, usernamePrevious) ||
      ObjectUtils.notEqual(password, passwordPrevious);
  }

  @Override public StateInfo getStateInfo() {
    return stateInfo;
  }

  @SuppressWarnings("UnusedReturnValue")
  public VcloudDiscoveryItem setStateInfo(StateInfo stateInfo) {
    this.stateInfo = stateInfo;
    return this;
  }

  @SuppressWarnings("WeakerAccess")
  @Override public Stateful.STATE getState() {
    // A missing StateInfo reads as INACCESSIBLE, which avoids a null dereference.
    return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
  }

  @Override public Long getId() {
    return id;
  }

  @Override public String getName() {
    return name;
  }

  public VcloudDiscoveryItem setName(String name) {
    this.name = name;
    return this;
  }

  public String getHost() {
    return host;
  }

  public VcloudDiscoveryItem setHost(String host) {
    this.host = host;
    return this;
  }

  public Integer getPort() {
    return port;
  }

  public VcloudDiscoveryItem setPort(Integer port) {
    this.port = port;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public VcloudDiscoveryItem setUsername(String username) {
    this.username = username;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public VcloudDiscoveryItem setPassword(String password) {
    this.password = password;
    return this;
  }

  public DateTime getAdded() {
    return added;
  }

  public VcloudDiscoveryItem setAdded(DateTime added) {
    this.added = added;
    return this;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public VcloudDiscoveryItem setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  public DateTime getViewed() {
    return viewed;
  }

  public VcloudDiscoveryItem setViewed(DateTime viewed) {
    this.viewed = viewed;
    return this;
  }

  @SuppressWarnings("unused") @Override public boolean getPreventModification() {
    return preventModification;
  }

  public VcloudDiscoveryItem setPreventModification(Boolean preventModification) {
    this.preventModification = preventModification;
    return this;
  }

  public Boolean getConfirmToProceed() {
    return confirmToProceed;
  }

  public VcloudDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
    this.confirmToProceed = confirmToProceed;
    return this;
  }

  public Boolean getConfirmed() {
    return confirmed;
  }

  public VcloudDiscoveryItem setConfirmed(Boolean confirmed) {
    this.confirmed = confirmed;
    return this;
  }

  /**
   * Discovery items sit at the top of the hierarchy, so there is no parent.
   */
  @Override public Hierarchical getParent() {
    return null;
  }

  /**
   * getCondition never returns null, so the result depends only on whether the derived condition
   * reports normal.
   */
  @Override public boolean isAccessible() {
    return getCondition() != null && getCondition().isNormal();
  }

  /**
   * The condition is computed from StateInfo and cannot be assigned, so this setter always throws
   * FeatureNotSupportedException.
   */
  @Override public void setCondition(Hierarchical.CONDITION condition) {
    throw new FeatureNotSupportedException();
  }

  /**
   * Starts from NORMAL and drops to INACCESSIBLE when StateInfo is absent or its state is
   * INACCESSIBLE or ERROR. Any other state keeps NORMAL; for example, ERROR gives INACCESSIBLE.
   */
  @Override public Hierarchical.CONDITION getCondition() {
    Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
    // The null check runs first so getState is never called on a missing StateInfo. Calling equals
    // on the constants also tolerates a null state.
    if(stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
      condition = Hierarchical.CONDITION.INACCESSIBLE;
    }
    return condition;
  }

  /**
   * Prints only host and port, which keeps the credentials out of logs and messages.
   */
  @Override public String toString() {
    return "Host='" + host + '\'' +
      ", port=" + port;
  }
}
