/*
 * Persists an EC2 key pair, one per region, as a JPA entity in aws_KeyPairs and places it in the
 * Hierarchical tree under its Region. Identity comes from the generated id plus a uuid, and the
 * name and fingerprint are required columns. Accessibility and the discovery item are both
 * resolved through the region, so it must be set before those calls.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "aws_KeyPairs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class KeyPair implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Fingerprint", nullable = false)
	private String fingerprint;

	/**
	 * Nullable, unlike the fingerprint, so a key pair can be stored with no material.
	 */
	@Basic
	@Column(name = "KeyMaterial", nullable = true)
	private String keyMaterial;

	/**
	 * Required parent in the hierarchy; reading it loads the lazy proxy.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RegionId", nullable = false)
	private Region region;

	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Override
	public Long getId() {
		return id;
	}

	public KeyPair setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public KeyPair setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public KeyPair setName(String name) {
		this.name = name;
		return this;
	}
	
	public String getFingerprint() {
		return this.fingerprint;
	}

	public KeyPair setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
		return this;
	}
	
	public String getKeyMaterial() {
		return this.keyMaterial;
	}

	public KeyPair setKeyMaterial(String keyMaterial) {
		this.keyMaterial = keyMaterial;
		return this;
	}

	public Region getRegion() {
		return this.region;
	}

	public KeyPair setRegion(Region region) {
		this.region = region;
		return this;
	}

	public DateTime getAdded() {
		return this.added;
	}
	
	public KeyPair setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return this.updated;
	}

	public KeyPair setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public Hierarchical getParent() {
		return region;
	}

	/**
	 * True only when this condition is normal and the region chain is accessible. A null condition
	 * or region throws NullPointerException.
	 */
	@Override
	public boolean isAccessible() {
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(CONDITION condition) {
		this.condition = condition;
	}

	/**
	 * Delegates to the region, so a key pair reports the same discovery item as its region.
	 */
	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		return getRegion().getDiscoveryItem();
	}

	/**
	 * Prints only name and uuid; fingerprint and keyMaterial are left out of the text.
	 */
	@Override
	public String toString() {
		return "KeyPair{" +
				"name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				'}';
	}

}
