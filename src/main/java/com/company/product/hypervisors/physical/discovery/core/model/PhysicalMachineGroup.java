/*
 * Persists a named group of physical machines with a generated id; each PhysicalMachine row must
 * reference one through a required foreign key. As a hierarchy node it has no parent and is always
 * accessible. It keeps no condition, so getCondition returns null.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "PhysicalMachineGroup")
@Table(name = "physical_MachineGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalMachineGroup implements Identifiable, Hierarchical {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  @Override
  public Long getId() {
    return id;
  }

  public PhysicalMachineGroup setId(Long id) {
    this.id = id;
    return this;
  }

  @Override
  public String getName() {
    return name;
  }

  public PhysicalMachineGroup setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public Hierarchical getParent() {
    return null;
  }

  @Override
  public boolean isAccessible() {
    return true;
  }

  @Override
  public CONDITION getCondition() {
    return null;
  }

  /**
   * There is no condition column, so the value passed in is discarded.
   */
  @Override
  public void setCondition(CONDITION condition) {
  }
}
