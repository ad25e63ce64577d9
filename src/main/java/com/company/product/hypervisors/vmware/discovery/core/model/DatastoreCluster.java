/*
 * Persists one datastore cluster found by discovery: its identifiers, condition, capacity, free
 * space and SDRS flag, tied to a required datacenter. It also acts as a Storage view, with the
 * same fixed compression, deduplication and online answers as Datastore. Datastore uses it as a
 * parent when a datastore belongs to a cluster. Its own parent and its discovery item both come
 * from the datacenter. cloneInstance and updateItem share update to copy data fields and stamp
 * timestamps.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
@Table(name = "vmware_DatastoreClusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DatastoreCluster implements
		Identifiable,
		Hierarchical,
		Storage,
		DiscoveryItemAware<VmwareDiscoveryItem>,
		DatacenterAware,
		CanAssignToTenant
{
	/**
	 * Like the Datastore constants, this matches the field name, not the DatacenterId join column.
	 */
	public static final String DATACENTER_COLUMN = "datacenter";

	/**
	 * The database assigns this on insert; clones keep it null until they are saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "MorId", nullable = false)
	private String morId;

	/**
	 * This must not be null, because getState switches on it and isAccessible calls isNormal on
	 * it.
	 */
	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

	/**
	 * Boxed in storage but unboxed by getCapacity and getAllocated, so null throws
	 * NullPointerException there.
	 */
	@Basic
	@Column(name = "Capacity", nullable = false)
	private Long capacity;

	@Basic
	@Column(name = "FreeSpace", nullable = false)
	private Long freeSpace;

	/**
	 * The column is non-nullable, so a value must be set before saving; update copies it from the
	 * source.
	 */
	@Basic
	@Column(name = "SdrsEnabled", nullable = false)
	private Boolean sdrsEnabled;

	/**
	 * This is the only parent and the only route to the discovery item, and reaching it loads the
	 * lazy relation.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DatacenterId", nullable = false)
	private Datacenter datacenter;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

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

	public DatastoreCluster setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isAccessible() {
		// True only when this cluster's condition is normal and its datacenter also reports itself
		// accessible.
		return getCondition().isNormal() && getParent().isAccessible();
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public int getCompressionRatio() {
		return 0;
	}

	@Override
	public int getDeduplicationRatio() {
		return 0;
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		this.condition = condition;
	}

	public DatastoreCluster setName(String name) {
		this.name = name;
		return this;
	}

	public Boolean getSdrsEnabled() {
		return sdrsEnabled;
	}

	public DatastoreCluster setSdrsEnabled(Boolean sdrsEnabled) {
		this.sdrsEnabled = sdrsEnabled;
		return this;
	}

	@Override
	public long getCapacity() {
		return capacity;
	}

	@Override
	public String getLocationName() {
		return null;
	}

	@Override
	public long getAllocated() {
		// Capacity minus free space, for example 2000 - 500 = 1500; getConsumed returns the same.
		return capacity - freeSpace;
	}

	@Override
	public Storage.COMPRESSION getCompression() {
		return Storage.COMPRESSION.DISABLED;
	}

	@Override
	public Boolean getDeduplication() {
		return false;
	}

	public DatastoreCluster setCapacity(Long capacity) {
		this.capacity = capacity;
		return this;
	}

	@Override
	public long getFreeSpace() {
		return freeSpace;
	}

	@Override
	public long getConsumed() {
		return getAllocated();
	}

	public DatastoreCluster setFreeSpace(Long freeSpace) {
		this.freeSpace = freeSpace;
		return this;
	}

	@Override
	public Datacenter getDatacenter() {
		return datacenter;
	}

	public DatastoreCluster setDatacenter(Datacenter datacenter) {
		this.datacenter = datacenter;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public void setAdded(DateTime added) {
		this.added = added;
	}

	@Override
	public DateTime getUpdated() {
		return updated;
	}

	public DatastoreCluster setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public String getMorId() {
		return morId;
	}

	public DatastoreCluster setMorId(String morId) {
		this.morId = morId;
		return this;
	}

	public DatastoreCluster setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public DatastoreCluster setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	@Override
	public Stateful.STATE getState() {
		// NORMAL becomes OK, while NOT_FOUND and INACCESSIBLE both become INACCESSIBLE. Other
		// values reach the exception, and a null condition fails in the switch.
		switch (getCondition()) {
			case NORMAL:
				return Stateful.STATE.OK;
			case NOT_FOUND:
				return Stateful.STATE.INACCESSIBLE;
			case INACCESSIBLE:
				return Stateful.STATE.INACCESSIBLE;
		}
		throw new FeatureNotSupportedException();
	}

	@Override
	public Hierarchical getParent() {
		// Unlike Datastore, there is no intermediate level, so the parent is always the
		// datacenter.
		return datacenter;
	}

	@Override
	public VmwareDiscoveryItem getDiscoveryItem() {
		return datacenter.getDiscoveryItem();
	}

	@Override
	public String getTypeName() {
		// Returns null because this entity has no type field, unlike Datastore.
		return null;
	}

	public boolean isSameDiscoveryItem(DiscoveryItem di) {
		if (di == null) {
			return false;
		}
		// A null argument gives false; otherwise the datacenter's discovery item id is compared
		// with the given item's id.
		return getDiscoveryItem().getId().equals(di.getId());
	}

	@Override
	public String toString() {
		return "DatastoreCluster{" +
				"id=" + id +
				", name='" + name + '\'' +
				", masterTenantVid='" + masterTenantVid + '\'' +
				", uuid='" + uuid + '\'' +
				", morId='" + morId + '\'' +
				", condition=" + condition +
				", capacity=" + capacity +
				", freeSpace=" + freeSpace +
				", sdrsEnabled=" + sdrsEnabled +
				'}';
	}

	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		// The clone gets the given tenant vid and a new added time; update copies the data fields
		// and sets updated. The id and datacenter are left unset for the caller to assign.
		DatastoreCluster datastoreCluster = new DatastoreCluster().setMasterTenantVid(masterTenantVid);
		datastoreCluster.setAdded(DatetimeUtils.getCurrentDatetime());
		datastoreCluster.update(this);
		return datastoreCluster;
	}

	@Override
	public Identifiable updateItem(Identifiable newItem) {
		// Any argument that is not a DatastoreCluster throws ClassCastException.
		update((DatastoreCluster) newItem);
		return this;
	}

	private void update(DatastoreCluster datastoreCluster) {
		// This copies capacity, free space, MorId, name, SDRS flag and UUID; the tenant vid, added
		// time and datacenter stay as they are on this instance.
		setCapacity(datastoreCluster.getCapacity())
				.setFreeSpace(datastoreCluster.getFreeSpace())
				.setMorId(datastoreCluster.getMorId())
				.setName(datastoreCluster.getName())
				.setSdrsEnabled(datastoreCluster.getSdrsEnabled())
				.setUuid(datastoreCluster.getUuid());
		// setUpdated and setCondition sit outside the chain; setCondition returns void, and the
		// timestamp marks when the sync happened.
		setUpdated(DatetimeUtils.getCurrentDatetime());
		setCondition(datastoreCluster.getCondition());
	}
}
