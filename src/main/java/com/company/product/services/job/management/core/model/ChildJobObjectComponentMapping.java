/*
 * Persists one component mapping belonging to a child job object. It links a source component,
 * identified by its vid, to a target, and stores both a base and a current value for the target
 * vid, the target and the mapping type. JPA maps the entity field by field, and Hibernate's
 * second-level cache holds it under a read-write strategy. Every setter returns this, so calls can
 * be chained. Only the id and the source, target and type properties have columns here. The
 * availability zone, security group, primary IP, disk controller and target network accessors keep
 * nothing: their getters return null and their setters drop the argument.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * ChildJobObjectComponentMapping data model
 */
@Entity
@Table(name = "ChildJobObjectComponentMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ChildJobObjectComponentMapping implements ComponentMapping {

    /**
     * The database identity column assigns the key on insert, so it stays null until the row is
     * written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * With insertable and updatable false, the ChildJobObjectId column is never written through
     * this field, so assigning a parent here does not change the stored link. The lazy fetch loads
     * the parent on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ChildJobObjectId", insertable = false, updatable = false)
    private ChildJobObject childJobObject;

    /**
     * The column is declared not null, so a source vid must be set before the row is written.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceIdentifier", nullable = true)
    private String sourceIdentifier;

    @Basic
    @Column(name = "TargetVid", nullable = true)
    private String targetVid;

    /**
     * Each current column stores a second value beside its base column; no code here keeps the two
     * in step.
     */
    @Basic
    @Column(name = "TargetCurrentVid", nullable = true)
    private String targetCurrentVid;

    @Basic
    @Column(name = "Target", nullable = true)
    private String target;

    @Basic
    @Column(name = "TargetCurrent", nullable = true)
    private String targetCurrent;

    @Basic
    @Column(name = "Type", nullable = false)
    private ComponentMapping.MAPPING_TYPE type;

    @Basic
    @Column(name = "TypeCurrent", nullable = false)
    private ComponentMapping.MAPPING_TYPE typeCurrent;

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public ComponentMapping setId(final Long componentMappingId) {
        this.id = componentMappingId;
        return this;
    }

    @Override
    public String getSourceVid() {
        return this.sourceVid;
    }

    @Override
    public ComponentMapping setSourceVid(final String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public String getTargetVid() {
        return this.targetVid;
    }

    @Override
    public ComponentMapping setTargetVid(final String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    @Override
    public String getTargetCurrentVid() {
        return this.targetCurrentVid;
    }

    @Override
    public ComponentMapping setTargetCurrentVid(final String targetCurrentVid) {
        this.targetCurrentVid = targetCurrentVid;
        return this;
    }

    @Override
    public ComponentMapping.MAPPING_TYPE getType() {
        return this.type;
    }

    @Override
    public ComponentMapping setType(final ComponentMapping.MAPPING_TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public ComponentMapping.MAPPING_TYPE getTypeCurrent() {
        return this.typeCurrent;
    }

    @Override
    public ComponentMapping setTypeCurrent(final ComponentMapping.MAPPING_TYPE typeCurrent) {
        this.typeCurrent = typeCurrent;
        return this;
    }

    @Override
    public String getTarget() {
        return this.target;
    }

    @Override
    public ComponentMapping setTarget(final String target) {
        this.target = target;
        return this;
    }

    @Override
    public String getTargetCurrent() {
        return this.targetCurrent;
    }

    @Override
    public ComponentMapping setTargetCurrent(final String targetCurrent) {
        this.targetCurrent = targetCurrent;
        return this;
    }

    @Override
    public String getSourceIdentifier() {
        return this.sourceIdentifier;
    }

    @Override
    public ComponentMapping setSourceIdentifier(final String sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
        return this;
    }

    /**
     * No column backs the availability zone, so this always returns null whatever was set.
     */
    @Override
    public String getAvailabilityZoneVid() {
        return null;
    }

    /**
     * The argument is discarded and this is returned, so chained calls keep working.
     */
    @Override
    public ComponentMapping setAvailabilityZoneVid(final String availabilityZoneVid) {
        return this;
    }

    @Override
    public String getSecurityGroupVids() {
        return null;
    }

    @Override
    public ComponentMapping setSecurityGroupVids(final String securityGroupVids) {
        return this;
    }

    @Override
    public String getPrimaryIp() {
        return null;
    }

    @Override
    public ComponentMapping setPrimaryIp(final String primaryIp) {
        return this;
    }

    @Override
    public String getAvailabilityZoneCurrentVid() {
        return null;
    }

    @Override
    public ComponentMapping setAvailabilityZoneCurrentVid(final String availabilityZoneCurrentVid) {
        return this;
    }

    @Override
    public String getSecurityGroupCurrentVids() {
        return null;
    }

    @Override
    public ComponentMapping setSecurityGroupCurrentVids(final String securityGroupCurrentVids) {
        return this;
    }

    @Override
    public String getPrimaryIpCurrent() {
        return null;
    }

    @Override
    public ComponentMapping setPrimaryIpCurrent(final String primaryIpCurrent) {
        return this;
    }

    /**
     * The disk controller type is not persisted for child job mappings; the getter and setter only
     * satisfy the interface.
     */
    @Override
    public DISK_CONTROLLER_TYPE getDiskControllerType() {
        return null;
    }

    @Override
    public ComponentMapping setDiskControllerType(final DISK_CONTROLLER_TYPE diskControllerType) {
        return this;
    }

    /**
     * Takes the source identifier from the component's own identifier. A VmVirtualDisk gives its
     * disk identifier and a VmVirtualNic its NIC identifier. Any other type, or null, fails both
     * instanceof checks and leaves sourceIdentifier unchanged. The source vid is never touched
     * here.
     */
    @Override
    public ComponentMapping setSourceComponent(final Identifiable component) {
        if (component instanceof VmVirtualDisk) {
            this.setSourceIdentifier(((VmVirtualDisk)component).getDiskIdentifier());
        } else if (component instanceof VmVirtualNic) {
            this.setSourceIdentifier(((VmVirtualNic)component).getNicIdentifier());
        }

        return this;
    }

    /**
     * The target network vid is not stored either, so this returns null and its setter ignores the
     * value.
     */
    @Override
    public String getTargetNetworkVid() { return null; }

    @Override
    public ComponentMapping setTargetNetworkVid(final String targetNetworkVid) {
        return this;
    }

}
