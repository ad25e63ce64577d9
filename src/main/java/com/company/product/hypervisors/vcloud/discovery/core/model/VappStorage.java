/*
 * Records one storage entry of a vApp in vcloud_VappStorages and exposes it through the
 * VmVirtualDisk contract. It has no condition of its own: parent, condition and accessibility are
 * all read from the owning Vapp, which must therefore be set. The explicit entity name
 * VcloudVappStorage is the name JPQL queries must use for this class.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "VcloudVappStorage")
@Table(name = "vcloud_VappStorages")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VappStorage implements VmVirtualDisk {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Both sizes are in kilobytes and are required columns.
     */
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;

    /**
     * Non-nullable owning side of Vapp.vappStorages. The delegating methods below dereference it,
     * so a storage without a vApp throws NullPointerException from getCondition or isAccessible.
     */
    @ManyToOne
    @JoinColumn(name = "VappId", nullable = false)
    private Vapp usedInVapp;

    @Basic
    @Column(name = "Valid", nullable =  false)
    private Boolean valid;

    @Column(name = "Updated")
    @Type(type ="com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The name doubles as the disk identifier, so renaming a storage changes its identity for
     * VmVirtualDisk callers.
     */
    @Override
    public String getDiskIdentifier() {
        return getName();
    }

    @Override
    public Long getAllocatedInKb() {
        return allocatedInKb;
    }

    public VappStorage setAllocatedInKb(Long allocatedInKb) {
        this.allocatedInKb = allocatedInKb;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public VappStorage setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VappStorage setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Long getCapacityInKb() {
        return capacityInKb;
    }

    public VappStorage setCapacityInKb(Long capacityInKb) {
        this.capacityInKb = capacityInKb;
        return this;
    }

    public Vapp getUsedInVapp() {
        return usedInVapp;
    }

    public VappStorage setUsedInVapp(Vapp vapp) {
        this.usedInVapp = vapp;

        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VappStorage setUpdated(DateTime updated) {
        this.updated = updated;

        return this;
    }

    /**
     * Unboxes valid, so it throws NullPointerException until setValid has been given a non-null
     * value.
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    public VappStorage setValid(Boolean valid) {
        this.valid = valid;

        return this;
    }

    @Override
    public Hierarchical getParent() {
        return usedInVapp;
    }

    @Override
    public boolean isAccessible() {
        return usedInVapp.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return usedInVapp.getCondition();
    }

    /**
     * Condition is owned by the Vapp, so changing it here always throws
     * FeatureNotSupportedException. It has to be set on getUsedInVapp() instead.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }
}
