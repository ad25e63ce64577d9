/*
 * JPA entity for one network interface row of a savepoint, stored in SavepointNics with field
 * access and a read-write second-level cache. It serves the VmVirtualNic view: identifier is
 * returned both as the NIC identifier and as the MAC, no Net object is linked, and parent,
 * accessibility and condition come from the owning Savepoint. Security group ids are kept in one
 * string column and split into a list on request. The field setters return this for chaining,
 * apart from setId.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.utils.CommonUtils;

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

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "SavepointNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Nic implements VmVirtualNic {

   /**
    * Database-generated identity key; it stays null until the row is inserted.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id;

   @Basic
   @Column(name = "Identifier", nullable = false)
   private String identifier;

   @Basic
   @Column(name = "Name", nullable = false)
   private String name;

   @Basic
   @Column(name = "NetworkVid", nullable = true)
   private String networkVid;

   /**
    * The join column is non-nullable, so the owning savepoint must be set before persisting; the
    * getParent-based methods below dereference it.
    */
   @ManyToOne
   @JoinColumn(name = "SavepointId", nullable = false)
   private Savepoint savepoint;

   @Basic
   @Column(name = "NetworkInterfaceId", nullable = true)
   private String networkInterfaceId;

   @Basic
   @Column(name = "AvailabilityZoneId", nullable = true)
   private String availabilityZoneId;

   @Basic
   @Column(name = "SubnetId", nullable = true)
   private String subnetId;

   @Basic
   @Column(name = "VpcId", nullable = true)
   private String vpcId;

   /**
    * Holds all security group ids in one string column; getSecurityGroupIdList splits it with
    * CommonUtils.getItemList, so the stored format must be one that helper parses.
    */
   @Basic
   @Column(name = "SecurityGroupIds", nullable = true)
   private String securityGroupIds;

   @Basic
   @Column(name = "PrimaryIp", nullable = true)
   private String primaryIp;

   public String getIdentifier() {
      return identifier;
   }

   public Nic setIdentifier(final String identifier) {
      this.identifier = identifier;
      return this;
   }

   @Override
   public Long getId() {
      return id;
   }

   public void setId(final Long id) {
      this.id = id;
   }

   @Override
   public String getName() {
      return name;
   }

   public Nic setName(final String name) {
      this.name = name;
      return this;
   }

   public String getNetworkVid() {
      return networkVid;
   }

   public Nic setNetworkVid(final String networkVid) {
      this.networkVid = networkVid;
      return this;
   }

   public Savepoint getSavepoint() {
      return savepoint;
   }

   public Nic setSavepoint(final Savepoint savepoint) {
      this.savepoint = savepoint;
      return this;
   }

   public String getNetworkInterfaceId() {
      return networkInterfaceId;
   }

   public Nic setNetworkInterfaceId(final String networkInterfaceId) {
      this.networkInterfaceId = networkInterfaceId;
      return this;
   }

   public String getAvailabilityZoneId() {
      return availabilityZoneId;
   }

   public Nic setAvailabilityZoneId(final String availabilityZoneId) {
      this.availabilityZoneId = availabilityZoneId;
      return this;
   }

   public String getSubnetId() {
      return subnetId;
   }

   public Nic setSubnetId(final String subnetId) {
      this.subnetId = subnetId;
      return this;
   }

   public String getVpcId() {
      return vpcId;
   }

   public Nic setVpcId(final String vpcId) {
      this.vpcId = vpcId;
      return this;
   }

   public String getSecurityGroupIds() {
      return securityGroupIds;
   }

   public Nic setSecurityGroupIds(final String securityGroupIds) {
      this.securityGroupIds = securityGroupIds;
      return this;
   }

   /**
    * The list is parsed from the stored string on each call; editing the returned list cannot
    * change the String field.
    */
   public List<String> getSecurityGroupIdList() {
      return CommonUtils.getItemList(securityGroupIds);
   }

   public String getPrimaryIp() {
      return primaryIp;
   }

   public Nic setPrimaryIp(final String primaryIp) {
      this.primaryIp = primaryIp;
      return this;
   }

   @Override
   public String getNicIdentifier() {
      return identifier;
   }

   @Override
   public Net getNetwork() {
      // Always returns null, because no network object is mapped for a savepoint NIC; only
      // networkVid is stored.
      return null;
   }

   /**
    * Returns the Identifier column, the same value as getNicIdentifier, so the MAC reported is
    * whatever string was stored as identifier.
    */
   @Override
   public String getMac() {
      return identifier;
   }

   @Override
   public Hierarchical getParent() {
      return savepoint;
   }

   /**
    * Goes through getParent, so a NIC without a savepoint fails with NullPointerException.
    */
   @Override
   public boolean isAccessible() {
      return getParent().isAccessible();
   }

   @Override
   public Hierarchical.CONDITION getCondition() {
      return getParent().getCondition();
   }

   /**
    * Condition is inherited from the savepoint and cannot be set per NIC.
    */
   @Override
   public void setCondition(final Hierarchical.CONDITION condition) {
      throw new FeatureNotSupportedException();
   }
}
