/*
 * Persists one virtual network adapter of a Proxmox VM and exposes it through the VmVirtualNic
 * interface. Parent, accessibility, condition and discovery item all come from the owning VM, so
 * an adapter has no hierarchy state of its own and setting its condition is refused. Its MAC
 * address serves as its identifier, and its network link is optional.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "ProxmoxVirtualNic")
@Table(name = "proxmox_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter(AccessLevel.PUBLIC)
@Setter(AccessLevel.PUBLIC)
@Accessors(chain = true)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<ProxmoxDiscoveryItem> {

  /**
   * Property names of the two associations, for use in criteria against this entity.
   */
  public static final String NETWORK_COLUMN = "network";
  public static final String VM_COLUMN = "installedInVm";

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
  @Column(name = "Mac", nullable = false)
  private String mac;

  /**
   * Required owner; this side holds the VirtualMachineId foreign key that
   * VirtualMachine.virtualNics is mapped by.
   */
  @ManyToOne
  @JoinColumn(name = "VirtualMachineId", nullable = false)
  private VirtualMachine installedInVm;

  /**
   * Optional; a null network is skipped by VirtualMachine.getNetworks. The Lombok getter is
   * replaced by the override below.
   */
  @ManyToOne
  @JoinColumn(name = "NetworkId")
  @Getter(AccessLevel.NONE)
  private Network network;

  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;

  @Override
  public Hierarchical getParent() {
    return this.installedInVm;
  }

  @Override
  public boolean isAccessible() {
    // Follows the owning VM, so the adapter is inaccessible whenever the VM or its host is.
    return installedInVm.isAccessible();
  }

  @Override
  public Hierarchical.CONDITION getCondition() {
    return this.installedInVm.getCondition();
  }

  @Override
  public void setCondition(Hierarchical.CONDITION condition) {
    // Condition is always derived from the owning VM, so every call throws.
    throw new FeatureNotSupportedException();
  }

  @Override
  public Network getNetwork() {
    return this.network;
  }

  @Override
  public String getNicIdentifier() {
    // The MAC address serves as the identifier.
    return this.getMac();
  }

  @Override
  public ProxmoxDiscoveryItem getDiscoveryItem() {
    return installedInVm.getDiscoveryItem();
  }
}
