/*
 * Stores one component mapping row for a failback source entry, pairing a source component with
 * its target, and exposes it through ComponentMapping with chainable setters. Most settings come
 * in pairs: a stored value and a Current counterpart. The owning entity's add helpers fill both
 * with the same value, but nothing in this class keeps the pair in step afterwards. Rows are tied
 * to their owner only by the owner's join column, so this class holds no reference back to it.
 * Entities are kept in a read-write second-level cache.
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
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "SiteRecoveryFailbackActionDetailsObjectComponentMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryFailbackActionDetailsObjectComponentMapping implements ComponentMapping {
    /**
     * Filled by the database identity column on insert, so it is null on mappings created by the
     * owner's add helpers until the owner is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Declared not null, so every mapping needs a source vid before the owner is saved.
     */
    @Basic
    @Column(name = "SourceVid", nullable=false)
    private String sourceVid;

    @Basic
    @Column(name = "TargetVid", nullable=true)
    private String targetVid;

    @Basic
    @Column(name = "TargetCurrentVid", nullable=true)
    private String targetCurrentVid;

    @Basic
    @Column(name = "Target", nullable=true)
    private String target;

    @Basic
    @Column(name = "TargetCurrent", nullable=true)
    private String targetCurrent;

    @Basic
    @Column(name = "Type", nullable = false)
    private ComponentMapping.MAPPING_TYPE type;

    /**
     * Same ordinal storage as type, but nullable.
     */
    @Basic
    @Column(name = "TypeCurrent", nullable = true)
    private ComponentMapping.MAPPING_TYPE typeCurrent;

    @Basic
    @Column(name = "SourceIdentifier", nullable=true)
    private String sourceIdentifier;

    @Basic
    @Column(name = "AvailabilityZoneVid", nullable=true)
    private String availabilityZoneVid;

    @Basic
    @Column(name = "AvailabilityZoneCurrentVid", nullable=true)
    private String availabilityZoneCurrentVid;

    /**
     * Held as one string column; this class neither splits nor validates its format, and the
     * Current counterpart below is stored the same way.
     */
    @Basic
    @Column(name = "SecurityGroupVids", nullable=true)
    private String securityGroupVids;

    @Basic
    @Column(name = "SecurityGroupCurrentVids", nullable=true)
    private String securityGroupCurrentVids;

    @Basic
    @Column(name = "PrimaryIp", nullable=true)
    private String primaryIp;

    @Basic
    @Column(name = "PrimaryIpCurrent", nullable=true)
    private String primaryIpCurrent;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public ComponentMapping setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public ComponentMapping setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public String getTargetVid() {
        return targetVid;
    }

    @Override
    public ComponentMapping setTargetVid(final String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    @Override
    public String getTargetCurrentVid() {
        return targetCurrentVid;
    }

    @Override
    public ComponentMapping setTargetCurrentVid(String targetCurrentVid) {
        this.targetCurrentVid = targetCurrentVid;
        return this;
    }

    @Override
    public ComponentMapping.DISK_CONTROLLER_TYPE getDiskControllerType() {
        // Disk controller type and target network vid have no column: getters return null, and
        // setters return this without storing the argument.
        return null;
    }

    @Override
    public ComponentMapping setDiskControllerType(final ComponentMapping.DISK_CONTROLLER_TYPE diskControllerType) {
        return this;
    }

    @Override
    public String getTargetNetworkVid() {
        return null;
    }

    @Override
    public ComponentMapping setTargetNetworkVid(final String targetNetworkVid) {
        return this;
    }

    @Override
    public ComponentMapping.MAPPING_TYPE getType() {
        return type;
    }

    @Override
    public ComponentMapping setType(final ComponentMapping.MAPPING_TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public ComponentMapping.MAPPING_TYPE getTypeCurrent() {
        return typeCurrent;
    }

    @Override
    public ComponentMapping setTypeCurrent(final ComponentMapping.MAPPING_TYPE typeCurrent) {
        this.typeCurrent = typeCurrent;
        return this;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public ComponentMapping setTarget(final String target) {
        this.target = target;
        return this;
    }

    @Override
    public String getTargetCurrent() {
        return targetCurrent;
    }

    @Override
    public ComponentMapping setTargetCurrent(final String targetCurrent) {
        this.targetCurrent = targetCurrent;
        return this;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsObjectComponentMapping setSourceIdentifier(String sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
        return this;
    }

    @Override
    public String getSourceIdentifier() {
        return this.sourceIdentifier;
    }

    @Override
    public String getAvailabilityZoneVid() {
        return availabilityZoneVid;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsObjectComponentMapping setAvailabilityZoneVid(final String availabilityZoneVid) {
        this.availabilityZoneVid = availabilityZoneVid;
        return this;
    }

    @Override
    public String getSecurityGroupVids() {
        return securityGroupVids;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsObjectComponentMapping setSecurityGroupVids(final String securityGroupVids) {
        this.securityGroupVids = securityGroupVids;
        return this;
    }

    @Override
    public String getPrimaryIp() {
        return primaryIp;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsObjectComponentMapping setPrimaryIp(final String primaryIp) {
        this.primaryIp = primaryIp;
        return this;
    }

    @Override
    public String getAvailabilityZoneCurrentVid() {
        return availabilityZoneCurrentVid;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsObjectComponentMapping setAvailabilityZoneCurrentVid(final String availabilityZoneCurrentVid) {
        this.availabilityZoneCurrentVid = availabilityZoneCurrentVid;
        return this;
    }

    @Override
    public String getSecurityGroupCurrentVids() {
        return securityGroupCurrentVids;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsObjectComponentMapping setSecurityGroupCurrentVids(final String securityGroupCurrentVids) {
        this.securityGroupCurrentVids = securityGroupCurrentVids;
        return this;
    }

    @Override
    public String getPrimaryIpCurrent() {
        return primaryIpCurrent;
    }

    @Override
    public SiteRecoveryFailbackActionDetailsObjectComponentMapping setPrimaryIpCurrent(final String primaryIpCurrent) {
        this.primaryIpCurrent = primaryIpCurrent;
        return this;
    }

    @Override
    public ComponentMapping setSourceComponent(final Identifiable component) {
        // Derives the source identifier from the component's kind: a VmVirtualDisk gives its disk
        // identifier and a VmVirtualNic its NIC identifier. Any other type, or null, fails both
        // instanceof checks and leaves sourceIdentifier unchanged. The disk check runs first, so
        // it wins for a component that implements both interfaces.
        if (component instanceof VmVirtualDisk ) {
            this.setSourceIdentifier(((VmVirtualDisk)component).getDiskIdentifier());
        } else if (component instanceof VmVirtualNic ) {
            this.setSourceIdentifier(((VmVirtualNic)component).getNicIdentifier());
        }
        return this;
    }
}
