/*
 * Persists one Nutanix network found under a discovery item and exposes it through the shared
 * hierarchy and network interfaces. Each row belongs to exactly one NutanixDiscoveryItem through a
 * lazily loaded, non-null many-to-one link, and that item is returned as the hierarchy parent.
 * Accessibility is therefore decided by the network's own condition together with its parent's.
 * Setters other than setCondition return this so callers can chain them.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;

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

@Entity(name = "NutanixNetwork")
@Table(name = "nutanix_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Network implements Hierarchical, DiscoveryItemAware<NutanixDiscoveryItem>, Net {

	/**
	 * Entity property names for queries. COLUMN_UUID and COLUMN_VLAN_ID also serve as the database
	 * column names of their fields, so renaming one changes both the mapping and every query that
	 * uses it.
	 */
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_DI = "discoveryItem";
	public static final String COLUMN_VLAN_ID = "vlanId";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Lazy fetch: the discovery item is loaded from the database only when first used, so code
	 * touching it on a detached instance needs it already initialized.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DiscoveryItemId", nullable = false)
	private NutanixDiscoveryItem discoveryItem;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = COLUMN_UUID, nullable = false)
	private String uuid;

	@Basic
	@Column(name = COLUMN_VLAN_ID, nullable = false)
	private Integer vlanId;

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
		return this.id;
	}

	public Network setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public Network setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getUuid() {
		return this.uuid;
	}

	public Network setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public boolean isAccessible() {
		// True only if this network's condition is normal and its discovery item is accessible.
		// For example, an item whose state is ERROR makes this false even for a NORMAL network.
		// Both condition and discoveryItem must be set, since neither is null-checked.
		return getCondition().isNormal() && getParent().isAccessible();
	}

	@Override
	public Hierarchical getParent() {
		return discoveryItem;
	}

	@Override
	public CONDITION getCondition() {
		return condition;
	}

	/**
	 * Unlike the other setters, this returns void to match the interface, so it cannot be chained.
	 */
	@Override
	public void setCondition(CONDITION condition) {
		this.condition = condition;
	}

	@Override
	public NutanixDiscoveryItem getDiscoveryItem() {
		return this.discoveryItem;
	}

	public DateTime getAdded() {
		return this.added;
	}

	public Network setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public Network setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	public Integer getVlanId() {
		return vlanId;
	}

	public Network setVlanId(Integer vlanId) {
		this.vlanId = vlanId;
		return this;
	}

	public Network setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
		this.discoveryItem = discoveryItem;
		return this;
	}

	@Override
	public String toString() {
		// Leaves out discoveryItem and the timestamps, so printing does not touch the lazy
		// association.
		return "Network{" +
				"\nid=" + id +
				",\n name='" + name + '\'' +
				",\n uuid='" + uuid + '\'' +
				",\n vlanId=" + vlanId +
				",\n condition=" + condition +
				'}';
	}
}
