/*
 * Persists one component mapping of a job object as a row of JobObjectComponentMappings and
 * exposes it through ComponentMapping. Most attributes come in pairs of a value and a matching
 * Current column: target vid, target, type, availability zone, security groups and primary IP.
 * Each has its own getter and setter, and nothing here copies one into the other. Setters return
 * this for chaining, some typed as ComponentMapping and some as this class. setSourceComponent
 * derives the source identifier from a disk or NIC object, and the owning JobObject is only read
 * from this side and loads lazily.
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
 * Field access means Hibernate sets the fields directly on load, so no setter runs then, and the
 * derivation in setSourceComponent happens only when code calls it.
 */
@Entity
@Table(name = "JobObjectComponentMappings")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobObjectComponentMapping implements ComponentMapping {

    /**
     * Null until the database assigns it on insert, as IDENTITY generation requires.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and read-only from this side: JobObjectId is never written through this field, and this
     * class has no accessor for it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobObjectId", insertable = false, updatable = false)
    private JobObject jobObject;

    @Basic
    @Column(name = "SourceVid", nullable = true)
    private String sourceVid;

    /**
     * Either set directly or derived by setSourceComponent from a disk or NIC identifier.
     */
    @Basic
    @Column(name = "SourceIdentifier", nullable = true)
    private String sourceIdentifier;

    @Basic
    @Column(name = "TargetVid", nullable = true)
    private String targetVid;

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
    private MAPPING_TYPE type;

    @Basic
    @Column(name = "TypeCurrent", nullable = false)
    private MAPPING_TYPE typeCurrent;

    @Basic
    @Column(name = "AvailabilityZoneVid", nullable = true)
    private String availabilityZoneVid;

    @Basic
    @Column(name = "AvailabilityZoneCurrentVid", nullable = true)
    private String availabilityZoneCurrentVid;

    /**
     * Several security group vids share this one string column, as does the Current variant below;
     * this class does not check or parse their format.
     */
    @Basic
    @Column(name = "SecurityGroupVids", nullable = true)
    private String securityGroupVids;

    @Basic
    @Column(name = "SecurityGroupCurrentVids", nullable = true)
    private String securityGroupCurrentVids;

    @Basic
    @Column(name = "PrimaryIp", nullable = true)
    private String primaryIp;

    @Basic
    @Column(name = "PrimaryIpCurrent", nullable = true)
    private String primaryIpCurrent;

    /**
     * Nullable, unlike the type columns; the same default enum storage applies, so
     * DISK_CONTROLLER_TYPE constants should also keep their order.
     */
    @Basic
    @Column(name = "DiskControllerType", nullable = true)
    private DISK_CONTROLLER_TYPE diskControllerType;

    /**
     * Has no Current counterpart, unlike most target fields.
     */
    @Basic
    @Column(name = "TargetNetworkVid", nullable = true)
    private String targetNetworkVid;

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
    public ComponentMapping setTargetVid(String targetVid) {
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
    public MAPPING_TYPE getType() {
        return type;
    }

    @Override
    public ComponentMapping setType(MAPPING_TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public MAPPING_TYPE getTypeCurrent() {
        return typeCurrent;
    }

    @Override
    public ComponentMapping setTypeCurrent(MAPPING_TYPE typeCurrent) {
        this.typeCurrent = typeCurrent;
        return this;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public ComponentMapping setTarget(String target) {
        this.target = target;
        return this;
    }

    @Override
    public String getTargetCurrent() {
        return targetCurrent;
    }

    @Override
    public ComponentMapping setTargetCurrent(String targetCurrent) {
        this.targetCurrent = targetCurrent;
        return this;
    }

    @Override
    public String getSourceIdentifier() {
        return sourceIdentifier;
    }

    /**
     * From here on most setters return JobObjectComponentMapping instead of the interface type, so
     * a caller holding this class can keep chaining without a cast; setDiskControllerType returns
     * ComponentMapping again.
     */
    @Override
    public JobObjectComponentMapping setSourceIdentifier(String sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
        return this;
    }

    @Override
    public String getAvailabilityZoneVid() {
        return availabilityZoneVid;
    }

    @Override
    public JobObjectComponentMapping setAvailabilityZoneVid(String availabilityZoneVid) {
        this.availabilityZoneVid = availabilityZoneVid;
        return this;
    }

    @Override
    public String getSecurityGroupVids() {
        return securityGroupVids;
    }

    @Override
    public JobObjectComponentMapping setSecurityGroupVids(String securityGroupVids) {
        this.securityGroupVids = securityGroupVids;
        return this;
    }

    @Override
    public String getPrimaryIp() {
        return primaryIp;
    }

    @Override
    public JobObjectComponentMapping setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
        return this;
    }

    @Override
    public String getAvailabilityZoneCurrentVid() {
        return availabilityZoneCurrentVid;
    }

    @Override
    public JobObjectComponentMapping setAvailabilityZoneCurrentVid(String availabilityZoneCurrentVid) {
        this.availabilityZoneCurrentVid = availabilityZoneCurrentVid;
        return this;
    }

    @Override
    public String getSecurityGroupCurrentVids() {
        return securityGroupCurrentVids;
    }

    @Override
    public JobObjectComponentMapping setSecurityGroupCurrentVids(String securityGroupCurrentVids) {
        this.securityGroupCurrentVids = securityGroupCurrentVids;
        return this;
    }

    @Override
    public String getPrimaryIpCurrent() {
        return primaryIpCurrent;
    }

    @Override
    public JobObjectComponentMapping setPrimaryIpCurrent(String primaryIpCurrent) {
        this.primaryIpCurrent = primaryIpCurrent;
        return this;
    }

    @Override
    public DISK_CONTROLLER_TYPE getDiskControllerType() {
        return diskControllerType;
    }

    @Override
    public ComponentMapping setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType) {
        this.diskControllerType = diskControllerType;
        return this;
    }

    @Override
    public ComponentMapping setSourceComponent(final Identifiable component) {
        // Dispatches on the runtime type: a disk supplies its disk identifier and a NIC its NIC
        // identifier. Any other Identifiable, or null (instanceof is false for null), leaves
        // sourceIdentifier unchanged. sourceVid is never touched here. Disk is tested first, so an
        // object implementing both interfaces is treated as a disk.
        if (component instanceof VmVirtualDisk) {
            setSourceIdentifier(((VmVirtualDisk) component).getDiskIdentifier());
        }
        else if (component instanceof VmVirtualNic) {
            setSourceIdentifier(((VmVirtualNic) component).getNicIdentifier());
        }
        return this;
    }

    @Override
    public String getTargetNetworkVid() {
        return targetNetworkVid;
    }

    @Override
    public JobObjectComponentMapping setTargetNetworkVid(final String targetNetworkVid) {
        this.targetNetworkVid = targetNetworkVid;
        return this;
    }
}
