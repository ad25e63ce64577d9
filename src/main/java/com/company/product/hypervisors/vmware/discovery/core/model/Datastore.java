/*
 * Persists one discovered VMware datastore: its identifiers, URL, type, condition, capacity and
 * free space, a required datacenter, an optional datastore cluster, and a separate table of
 * read-only host MorIds. It also acts as a Storage view, with fixed answers for compression,
 * deduplication and online status. The parent in the hierarchy is the cluster when one is set,
 * otherwise the datacenter; accessibility follows that chain, while the discovery item is always
 * taken from the datacenter. Discovery sync uses cloneInstance and updateItem, which both copy the
 * same field set through update, and sameInfo checks whether a fresh copy differs.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_Datastores")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Datastore implements
		Identifiable,
		Hierarchical,
		Storage,
		DiscoveryItemAware<VmwareDiscoveryItem>,
		DatacenterAware,
		CanAssignToTenant,
		ItemMonitorable
{
	public static final String DATACENTER_COLUMN = "datacenter";
	public static final String DATASTORE_CLUSTER_COLUMN = "datastoreCluster";
	public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ID = "id";

	/**
	 * With IDENTITY generation the database assigns the id on insert, so a new or cloned instance
	 * has a null id until it is persisted.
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

	@Basic
	@Column(name = "Url", nullable = false)
	private String url;

	@Basic
	@Column(name = "Type", nullable = false)
	private String type;

	@Basic
	@Column(name = "StorageDeviceUuid")
	private String storageDeviceUuid;

	/**
	 * This must not be null, because getState switches on it and isAccessible calls a method on
	 * it.
	 */
	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

	/**
	 * This is stored boxed, but getCapacity, getAllocated and sameInfo unbox it, so a null value
	 * throws NullPointerException there.
	 */
	@Basic
	@Column(name = "Capacity", nullable = false)
	private Long capacity;

	@Basic
	@Column(name = "FreeSpace", nullable = false)
	private Long freeSpace;

	/**
	 * The discovery item is always reached through this lazy association, even when the datastore
	 * belongs to a cluster.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DatacenterId", nullable = false)
	private Datacenter datacenter;

	/**
	 * When this is set it becomes the parent instead of the datacenter, which changes what
	 * isAccessible checks.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DatastoreClusterId", nullable = true)
	private DatastoreCluster datastoreCluster;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * These MorIds are kept in their own table keyed by DatastoreId. update never copies them, so
	 * a clone starts without them.
	 */
	@ElementCollection
	@CollectionTable(name = "vmware_DatastoreReadOnlyHostMorIds", joinColumns = @JoinColumn(name = "DatastoreId"))
	@Column(name = "ReadOnlyHostMorId")
	private List<String> readOnlyHostMorIds;

	/**
	 * This is set only by cloneInstance or its setter; update leaves it alone, so syncing never
	 * changes an item's tenant.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	@Override
	public Long getId() {
		return id;
	}

	public Datastore setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isAccessible() {
		// Recurses up the parent chain, datastore to cluster to datacenter; any link that is not
		// accessible makes the result false.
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

	public DatastoreCluster getDatastoreCluster() {
		return datastoreCluster;
	}

	public Datastore setDatastoreCluster(DatastoreCluster datastoreCluster) {
		this.datastoreCluster = datastoreCluster;
		return this;
	}

	public Datastore setName(String name) {
		this.name = name;
		return this;
	}

	public String getType() {
		return type;
	}

	public Datastore setType(String type) {
		this.type = type;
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
		// Used space is capacity minus free space, for example 1000 - 250 = 750; getConsumed
		// returns the same figure.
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

	public Datastore setCapacity(Long capacity) {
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

	public Datastore setFreeSpace(Long freeSpace) {
		this.freeSpace = freeSpace;
		return this;
	}

	@Override
	public Datacenter getDatacenter() {
		return datacenter;
	}

	public Datastore setDatacenter(Datacenter datacenter) {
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

	public Datastore setUpdated(DateTime updated) {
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

	public Datastore setMorId(String morId) {
		this.morId = morId;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public Datastore setUrl(String url) {
		this.url = url;
		return this;
	}

	public Datastore setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public List<String> getReadOnlyHostMorIds() {
		return readOnlyHostMorIds;
	}

	public Datastore setReadOnlyHostMorIds(List<String> readOnlyHostMorIds) {
		this.readOnlyHostMorIds = readOnlyHostMorIds;
		return this;
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public Datastore setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	@Override
	public String getStorageDeviceUuid() {
		return storageDeviceUuid;
	}

	public Datastore setStorageDeviceUuid(String storageDeviceUuid) {
		this.storageDeviceUuid = storageDeviceUuid;
		return this;
	}

	@Override
	public Stateful.STATE getState() {
		// NOT_FOUND and INACCESSIBLE both map to INACCESSIBLE. Any other condition falls through
		// to the exception, and a null condition fails in the switch itself.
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

	/**
	 * Splits on both '[' and ']' and takes the text after the first bracket. For example, "[ds1]
	 * vm/a.vmx" gives chunks "", "ds1" and " vm/a.vmx", and "ds1" is unescaped and returned. A
	 * path with no brackets gives one chunk and returns null; a null path throws.
	 */
	public static String extractName(String vmPathName) {
		String[] chunks = vmPathName.trim().split("[\\[\\]]");
		return chunks.length == 1 ? null : StringUtils.unescapeVmwareUrlChars(chunks[1]);
	}

	@Override
	public Hierarchical getParent() {
		// Returns the first non-null of the cluster and the datacenter, so the cluster wins
		// whenever it is set.
		return (Hierarchical) ObjectUtils.firstNonNull(new DiscoveryItemAware[]{datastoreCluster, datacenter});
	}

	@Override
	public VmwareDiscoveryItem getDiscoveryItem() {
		// This loads the lazy datacenter, and it throws if the datacenter is missing.
		return datacenter.getDiscoveryItem();
	}

	/**
	 * A null argument is reported as a different item rather than throwing; otherwise the two
	 * discovery item ids are compared with equals.
	 */
	public boolean isSameDiscoveryItem(DiscoveryItem di) {
		if (di == null) {
			return false;
		}
		return getDiscoveryItem().getId().equals(di.getId());
	}

	@Override
	public String getTypeName() {
		// String.valueOf turns a null type into the text "null" instead of returning null.
		return String.valueOf(type);
	}

	@Override
	public String toString() {
		return "Datastore{" +
				"id=" + id +
				", name='" + name + '\'' +
				", masterTenantVid='" + masterTenantVid + '\'' +
				", uuid='" + uuid + '\'' +
				", morId='" + morId + '\'' +
				", storageDeviceUuid='" + storageDeviceUuid + '\'' +
				", url='" + url + '\'' +
				", type='" + type + '\'' +
				", capacity=" + capacity +
				", freeSpace=" + freeSpace +
				", condition=" + condition +
				'}';
	}

	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		// The copy gets the given tenant vid and a fresh added time; update then fills the data
		// fields and stamps updated. The id, datacenter, cluster and read-only host list are not
		// carried over, so the caller must attach the relations.
		Datastore datastore = new Datastore().setMasterTenantVid(masterTenantVid);
		datastore.setAdded(DatetimeUtils.getCurrentDatetime());
		datastore.update(this);
		return datastore;
	}

	@Override
	public Identifiable updateItem(Identifiable newItem) {
		// A non-Datastore argument throws ClassCastException.
		update((Datastore) newItem);
		return this;
	}

	private void update(Datastore datastore) {
		setCapacity(datastore.getCapacity())
				.setFreeSpace(datastore.getFreeSpace())
				.setMorId(datastore.getMorId())
				.setName(datastore.getName())
				.setType(datastore.getType())
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.setUrl(datastore.getUrl())
				.setUuid(datastore.getUuid())
				.setStorageDeviceUuid(datastore.getStorageDeviceUuid());
		// setCondition returns void, so it cannot join the chain of setters above.
		setCondition(datastore.getCondition());
	}

	/**
	 * This compares capacity, free space, MorId, name, type, URL, UUID and condition, so a change
	 * only in storageDeviceUuid still yields true. A null argument throws.
	 */
	public boolean sameInfo(Datastore datastore) {
		return ObjectUtils.safeEquals(getCapacity(), datastore.getCapacity()) &&
				ObjectUtils.safeEquals(getFreeSpace(), datastore.getFreeSpace()) &&
				ObjectUtils.safeEquals(getMorId(), datastore.getMorId()) &&
				ObjectUtils.safeEquals(getName(), datastore.getName()) &&
				ObjectUtils.safeEquals(getType(), datastore.getType()) &&
				ObjectUtils.safeEquals(getUrl(), datastore.getUrl()) &&
				ObjectUtils.safeEquals(getUuid(), datastore.getUuid()) &&
				ObjectUtils.safeEquals(getCondition(), datastore.getCondition()) ;
	}
}
