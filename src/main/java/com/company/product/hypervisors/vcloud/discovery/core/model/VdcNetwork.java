/*
 * A JPA entity, cached read-write and stored in vcloud_VirtualDatacentersNetworks, that describes
 * one network of a virtual datacenter. It holds the network's addressing (gateway, netmask, prefix
 * length, DNS), its IP usage counts, a uuid, timestamps and a stored condition. A many-to-one link
 * to VirtualDatacenter also serves as the network's parent in the Hierarchical tree. isAccessible
 * combines the parent's condition with the network's own. Setters return this for chaining.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.Net;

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
 * A vCloud's organization's virtual DC network's descriptor.
 */
@Entity
@Table(name = "vcloud_VirtualDatacentersNetworks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VdcNetwork implements Net, Hierarchical {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  @Basic
  @Column(name = "DefaultGateway", nullable = false)
  private String defaultGateway;

  /**
   * dns1, dns2 and dnsSuffix map to nullable columns, so callers must expect null for any of them.
   */
  @Basic
  @Column(name = "Dns1", nullable = true)
  private String dns1;

  @Basic
  @Column(name = "Dns2", nullable = true)
  private String dns2;

  @Basic
  @Column(name = "DnsSuffix", nullable = true)
  private String dnsSuffix;

  @Basic
  @Column(name = "Netmask", nullable = false)
  private String netmask;

  @Basic
  @Column(name = "SubnetPrefixLength", nullable = false)
  private Integer subnetPrefixLength;

  @Basic
  @Column(name = "TotalIpCount", nullable = false)
  private Integer totalIpCount;

  /**
   * Used and total IP counts are set independently, with no check that used stays within total.
   */
  @Basic
  @Column(name = "UsedIpCount", nullable = false)
  private Integer usedIpCount;

  /**
   * Many networks may reference one datacenter through VdcId. The link is nullable and is also
   * what getParent returns.
   */
  @ManyToOne
  @JoinColumn(name = "VdcId", nullable = true)
  private VirtualDatacenter usedInVdc;

  @Basic
  @Column(name = "Uuid", nullable = true)
  private String uuid;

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

  @Override public String getName() {
    return name;
  }

  public VdcNetwork setName(String name) {
    this.name = name;
    return this;
  }

  public String getDefaultGateway() {
    return defaultGateway;
  }

  public VdcNetwork setDefaultGateway(String defaultGateway) {
    this.defaultGateway = defaultGateway;
    return this;
  }

  public String getDns1() {
    return dns1;
  }

  public VdcNetwork setDns1(String dns1) {
    this.dns1 = dns1;
    return this;
  }

  public String getDns2() {
    return dns2;
  }

  public VdcNetwork setDns2(String dns2) {
    this.dns2 = dns2;
    return this;
  }

  public String getDnsSuffix() {
    return dnsSuffix;
  }

  @SuppressWarnings("WeakerAccess")
  public VdcNetwork setDnsSuffix(String dnsSuffix) {
    this.dnsSuffix = dnsSuffix;
    return this;
  }

  public String getNetmask() {
    return netmask;
  }

  public VdcNetwork setNetmask(String netmask) {
    this.netmask = netmask;
    return this;
  }

  public Integer getSubnetPrefixLength() {
    return subnetPrefixLength;
  }

  public VdcNetwork setSubnetPrefixLength(Integer subnetPrefixLength) {
    this.subnetPrefixLength = subnetPrefixLength;
    return this;
  }

  public Integer getTotalIpCount() {
    return totalIpCount;
  }

  public VdcNetwork setTotalIpCount(Integer totalIpCount) {
    this.totalIpCount = totalIpCount;
    return this;
  }

  public Integer getUsedIpCount() {
    return usedIpCount;
  }

  public VdcNetwork setUsedIpCount(Integer usedIpCount) {
    this.usedIpCount = usedIpCount;
    return this;
  }

  public VirtualDatacenter getUsedInVdc() {
    return usedInVdc;
  }

  public VdcNetwork setUsedInVdc(VirtualDatacenter usedInVdc) {
    this.usedInVdc = usedInVdc;
    return this;
  }

  @SuppressWarnings("WeakerAccess") @Override public String getUuid() {
    return uuid;
  }

  public VdcNetwork setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public DateTime getAdded() {
    return added;
  }

  public VdcNetwork setAdded(DateTime added) {
    this.added = added;
    return this;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public VdcNetwork setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  /**
   * The parent is the owning datacenter, and it is null while usedInVdc is unset.
   */
  @Override public Hierarchical getParent() {
    return usedInVdc;
  }

  @Override public CONDITION getCondition() {
    return condition;
  }

  /**
   * Unlike the discovery item, a network keeps its condition as plain stored state that callers
   * assign.
   */
  @Override public void setCondition(CONDITION condition) {
    this.condition = condition;
  }

  /**
   * Requires both the parent datacenter and this network to report normal. usedInVdc must be set
   * first, because getParent() is dereferenced without a null check.
   */
  @Override public boolean isAccessible() {
    return getParent().getCondition().isNormal() && getCondition().isNormal();
  }
}
