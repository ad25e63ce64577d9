/*
 * JPA entity for one disk row of a savepoint, stored in SavepointDisks with field access and a
 * read-write second-level cache. It implements the VmVirtualDisk view. The identifier doubles as
 * the disk identifier, allocated size is reported as the NO_DATA constant, and parent,
 * accessibility and condition come from the owning Savepoint. The field setters return this for
 * chaining, apart from setId.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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

@Entity
@Table(name = "SavepointDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Disk implements VmVirtualDisk {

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

   /**
    * Required column, returned unchanged through the VmVirtualDisk getCapacityInKb.
    */
   @Basic
   @Column(name = "CapacityInKb", nullable = false)
   private Long capacityInKb;

   @Basic
   @Column(name = "StorageVid", nullable = true)
   private String storageVid;

   @Basic
   @Column(name = "StoragePath", nullable = true)
   private String storagePath;

   /**
    * The join column is non-nullable, so the owning savepoint must be set before persisting;
    * isAccessible and getCondition also dereference it.
    */
   @ManyToOne
   @JoinColumn(name = "SavepointId", nullable = false)
   private Savepoint savepoint;

   @Basic
   @Column(name = "ControllerType", nullable = true)
   private String controllerType;

   /**
    * Boxed flags where null means unset, distinct from false, because the columns are nullable.
    */
   @Basic
   @Column(name = "IsBoot", nullable = true)
   private Boolean isBoot;

   @Basic
   @Column(name = "IsRoot", nullable = true)
   private Boolean isRoot;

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

   public Disk setName(final String name) {
      this.name = name;
      return this;
   }

   public String getIdentifier() {
      return identifier;
   }

   public Disk setIdentifier(final String identifier) {
      this.identifier = identifier;
      return this;
   }

   public String getStorageVid() {
      return storageVid;
   }

   public Disk setStorageVid(final String storageVid) {
      this.storageVid = storageVid;
      return this;
   }

   public String getStoragePath() {
      return storagePath;
   }

   public Disk setStoragePath(final String storagePath) {
      this.storagePath = storagePath;
      return this;
   }

   public String getControllerType() {
      return controllerType;
   }

   public Disk setControllerType(final String controllerType) {
      this.controllerType = controllerType;
      return this;
   }

   @Override
   public Long getCapacityInKb() {
      return capacityInKb;
   }

   @Override
   public Long getAllocatedInKb() {
      // No allocation figure is stored for a savepoint disk, so the shared NO_DATA constant is
      // returned, widened to long.
      return (long) CommonConstants.NO_DATA;
   }

   /**
    * Interface alias for getIdentifier, so VmVirtualDisk callers see the Identifier column.
    */
   @Override
   public String getDiskIdentifier() {
      return getIdentifier();
   }

   @Override
   public boolean isValid() {
      // Every savepoint disk reports itself valid; no field is checked.
      return true;
   }

   public Disk setCapacityInKb(final Long capacityInKb) {
      this.capacityInKb = capacityInKb;
      return this;
   }

   public Savepoint getSavepoint() {
      return savepoint;
   }

   public Disk setSavepoint(final Savepoint savepoint) {
      this.savepoint = savepoint;
      return this;
   }

   public Boolean getIsRoot() {
      return isRoot;
   }

   public Disk setIsRoot(final Boolean root) {
      isRoot = root;
      return this;
   }

   public Boolean getIsBoot() {
      return isBoot;
   }

   public Disk setIsBoot(final Boolean boot) {
      isBoot = boot;
      return this;
   }

   @Override
   public Hierarchical getParent() {
      return savepoint;
   }

   /**
    * Delegates to the owning savepoint; a disk with no savepoint set fails with
    * NullPointerException.
    */
   @Override
   public boolean isAccessible() {
      return savepoint.isAccessible();
   }

   /**
    * Condition is read from the owning savepoint and cannot be changed per disk; setCondition
    * below always throws FeatureNotSupportedException.
    */
   @Override
   public Hierarchical.CONDITION getCondition() {
      return savepoint.getCondition();
   }

   @Override
   public void setCondition(final Hierarchical.CONDITION condition) {
      throw new FeatureNotSupportedException();
   }
}
