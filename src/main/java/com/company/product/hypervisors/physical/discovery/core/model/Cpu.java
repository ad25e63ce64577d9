/*
 * Persists a CPU found by physical discovery as a row in physical_Cpus, tied to one physical
 * machine and holding model, architecture, core count, uuid, tenant and last update time. Setters
 * return the instance so calls can be chained. cloneInstance and updateItem both go through the
 * private update, which copies the discovered attributes and stamps the update time. Id, owning
 * machine and tenant stay as they are on the receiving object.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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

@Entity(name = "PhysicalCpu")
@Table(name = "physical_Cpus")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Cpu implements Identifiable, CanAssignToTenant {

    /**
     * Equals the name of the physicalMachine field, so it can refer to that association by
     * property name; renaming the field means changing this constant too.
     */
    public static final String PM_COLUMN = "physicalMachine";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Model", nullable = false)
    private String model;

    @Basic
    @Column(name = "Architecture", nullable = true)
    private String architecture;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    /**
     * Stored through the named Hibernate type rather than a plain column mapping, and reset to the
     * current time on every update copy.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Always null, because a CPU carries no name of its own; anything that displays items by
        // name gets null for CPUs.
        return null;
    }

    public Cpu setId(Long id) {
        this.id = id;
        return this;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public Cpu setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public String getModel() {
        return model;
    }

    public Cpu setModel(String model) {
        this.model = model;
        return this;
    }

    public String getArchitecture() {
        return architecture;
    }

    public Cpu setArchitecture(String architecture) {
        this.architecture = architecture;
        return this;
    }

    public Integer getCoreCount() {
        return coreCount;
    }

    public Cpu setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Cpu setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Cpu setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Cpu setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * The copy gets the given tenant vid and the source's discovered attributes, but no id and no
     * physical machine. It needs a machine before it can be saved, because that join column is not
     * nullable.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        Cpu cpu = new Cpu().setMasterTenantVid(masterTenantVid);
        cpu.update(this);
        return cpu;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException when newItem is not a Cpu. The receiver keeps its own id,
        // machine and tenant and returns itself.
        update((Cpu) newItem);
        return this;
    }

    /**
     * Architecture, core count, model and uuid are copied as they are, nulls included. Updated is
     * always the current time, never the source's value.
     */
    private void update(Cpu cpu) {
        setArchitecture(cpu.getArchitecture())
            .setCoreCount(cpu.getCoreCount())
            .setModel(cpu.getModel())
            .setUuid(cpu.getUuid())
            .setUpdated(DatetimeUtils.getCurrentDatetime())
        ;
    }
}
