/*
 * Persists one component mapping as a JPA entity, which Hibernate may also keep in its
 * second-level cache. Each mapping has a required source Vid and MAPPING_TYPE, plus optional
 * target, availability zone, security group and primary IP values. Most of these are kept as a
 * pair of columns, a plain one and a "Current" one. Every setter stores its argument and returns
 * the same instance, so calls can be chained. setSourceComponent fills sourceIdentifier from a
 * disk or NIC component, while the disk controller type and target network Vid accessors hold no
 * state at all.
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

/**
 * READ_WRITE caching lets Hibernate serve this entity from the second-level cache and lock the
 * cached entry while a transaction updates the row.
 */
@Entity
@Table(name = "SiteRecoveryFailoverActionDetailsObjectComponentMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryFailoverActionDetailsObjectComponentMapping implements ComponentMapping {

	/**
	 * With IDENTITY generation the database assigns the key on insert, so id stays null until the
	 * entity is persisted and Hibernate must insert right away to learn it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * NOT NULL in the schema, so flushing a mapping without a source Vid fails at the database.
	 */
	@Basic
	@Column(name = "SourceVid", nullable = false)
	private String sourceVid;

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

	/**
	 * Also stored by ordinal; null is allowed here, unlike type.
	 */
	@Basic
	@Column(name = "TypeCurrent", nullable = true)
	private MAPPING_TYPE typeCurrent;

	@Basic
	@Column(name = "SourceIdentifier", nullable = true)
	private String sourceIdentifier;

	@Basic
	@Column(name = "AvailabilityZoneVid", nullable = true)
	private String availabilityZoneVid;

	@Basic
	@Column(name = "AvailabilityZoneCurrentVid", nullable = true)
	private String availabilityZoneCurrentVid;

	/**
	 * All security group Vids share one string column; this class neither splits nor joins them,
	 * so their format is set by the callers.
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

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public ComponentMapping setId(final Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getSourceVid() {
		return sourceVid;
	}

	@Override
	public ComponentMapping setSourceVid(final String sourceVid) {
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
	public ComponentMapping setTargetCurrentVid(final String targetCurrentVid) {
		this.targetCurrentVid = targetCurrentVid;
		return this;
	}

	@Override
	public MAPPING_TYPE getType() {
		return type;
	}

	@Override
	public ComponentMapping setType(final MAPPING_TYPE type) {
		this.type = type;
		return this;
	}

	@Override
	public MAPPING_TYPE getTypeCurrent() {
		return typeCurrent;
	}

	@Override
	public ComponentMapping setTypeCurrent(final MAPPING_TYPE typeCurrent) {
		this.typeCurrent = typeCurrent;
		return this;
	}

	/**
	 * No field backs this value, so the result is null whatever was passed to
	 * setDiskControllerType.
	 */
	@Override
	public DISK_CONTROLLER_TYPE getDiskControllerType() {
		return null;
	}

	/**
	 * The argument is discarded and only the instance is returned, which keeps chained calls
	 * working.
	 */
	@Override
	public ComponentMapping setDiskControllerType(
			final DISK_CONTROLLER_TYPE diskControllerType) {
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

	/**
	 * Returns the concrete class rather than ComponentMapping, so a chain can go on to the
	 * subclass-only setters without a cast.
	 */
	@Override
	public SiteRecoveryFailoverActionDetailsObjectComponentMapping setSourceIdentifier(final String sourceIdentifier) {
		this.sourceIdentifier = sourceIdentifier;
		return this;
	}

	@Override
	public String getSourceIdentifier() {
		return sourceIdentifier;
	}

	/**
	 * Picks the identifier by component type: a VmVirtualDisk gives getDiskIdentifier(), a
	 * VmVirtualNic gives getNicIdentifier(). Any other type, or null (instanceof is false for
	 * null), leaves sourceIdentifier as it was.
	 */
	@Override
	public ComponentMapping setSourceComponent(final Identifiable component) {
		if (component instanceof VmVirtualDisk) {
			setSourceIdentifier(((VmVirtualDisk) component).getDiskIdentifier());
		} else if (component instanceof VmVirtualNic) {
			setSourceIdentifier(((VmVirtualNic) component).getNicIdentifier());
		}
		return this;
	}

	@Override
	public String getAvailabilityZoneVid() {
		return availabilityZoneVid;
	}

	@Override
	public SiteRecoveryFailoverActionDetailsObjectComponentMapping setAvailabilityZoneVid(
			final String availabilityZoneVid) {
		this.availabilityZoneVid = availabilityZoneVid;
		return this;
	}

	@Override
	public String getSecurityGroupVids() {
		return securityGroupVids;
	}

	@Override
	public SiteRecoveryFailoverActionDetailsObjectComponentMapping setSecurityGroupVids(
			final String securityGroupVids) {
		this.securityGroupVids = securityGroupVids;
		return this;
	}

	@Override
	public String getPrimaryIp() {
		return primaryIp;
	}

	@Override
	public SiteRecoveryFailoverActionDetailsObjectComponentMapping setPrimaryIp(final String primaryIp) {
		this.primaryIp = primaryIp;
		return this;
	}

	@Override
	public String getAvailabilityZoneCurrentVid() {
		return availabilityZoneCurrentVid;
	}

	@Override
	public SiteRecoveryFailoverActionDetailsObjectComponentMapping setAvailabilityZoneCurrentVid(
			final String availabilityZoneCurrentVid) {
		this.availabilityZoneCurrentVid = availabilityZoneCurrentVid;
		return this;
	}

	@Override
	public String getSecurityGroupCurrentVids() {
		return securityGroupCurrentVids;
	}

	@Override
	public SiteRecoveryFailoverActionDetailsObjectComponentMapping setSecurityGroupCurrentVids(
			final String securityGroupCurrentVids) {
		this.securityGroupCurrentVids = securityGroupCurrentVids;
		return this;
	}

	@Override
	public String getPrimaryIpCurrent() {
		return primaryIpCurrent;
	}

	@Override
	public SiteRecoveryFailoverActionDetailsObjectComponentMapping setPrimaryIpCurrent(final String primaryIpCurrent) {
		this.primaryIpCurrent = primaryIpCurrent;
		return this;
	}

	/**
	 * No field backs this value, so it is null whatever was passed to setTargetNetworkVid.
	 */
	@Override
	public String getTargetNetworkVid() {
		return null;
	}

	/**
	 * The value is dropped and only the instance is returned for chaining.
	 */
	@Override
	public ComponentMapping setTargetNetworkVid(final String targetNetworkVid) {
		return this;
	}
}
