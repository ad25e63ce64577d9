/*
 * Persists one discovered Nutanix cluster and presents it to the rest of the product as both a
 * virtual host and a virtual cluster. Identity, version and CPU counts are stored on the row.
 * Connection port, address and credentials are read on demand from the owning
 * NutanixDiscoveryItem, which is also the hierarchy parent. The stored version string drives
 * hardware-version extraction and unsupported-version tracking through NutanixUtils, and the
 * cluster supplies its own licensing identifier.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;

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
@Table(name = "nutanix_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixCluster implements VirtualHost, VirtualCluster, DiscoveryItemAware<NutanixDiscoveryItem>,
		UnsupportedVersionTrackingAware {

	/**
	 * Entity property names for use in queries. They match the field names, not the column names
	 * (the uuid column here is Uuid).
	 */
	public static final String COLUMN_DI = "discoveryItem";
	public static final String COLUMN_UUID = "uuid";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DiscoveryItemId", nullable = false)
	private NutanixDiscoveryItem discoveryItem;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

	@Basic
	@Column(name = "Version", nullable = false)
	private String version;

	@Basic
	@Column(name = "CoreCount", nullable = false)
	private Integer coreCount;

	@Basic
	@Column(name = "SocketCount", nullable = false)
	private Integer socketCount;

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

	public NutanixCluster setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public NutanixCluster setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public NutanixCluster setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public NutanixDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public NutanixCluster setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
		this.discoveryItem = discoveryItem;
		return this;
	}

	@Override
	public Hierarchical getParent() {
		return discoveryItem;
	}

	@Override
	public boolean isAccessible() {
		// Normal only when both this cluster's condition and its discovery item's derived
		// condition are normal. Condition and discoveryItem must be set, because neither is
		// null-checked.
		return getCondition().isNormal() && getParent().isAccessible();
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		this.condition = condition;
	}

	public String getVersion() {
		return version;
	}

	public NutanixCluster setVersion(String version) {
		this.version = version;
		return this;
	}

	public Long getHwVersion() {
		// Derived on each call from the stored version string by NutanixUtils; nothing extra is
		// persisted.
		return NutanixUtils.extractHwVersion(version);
	}

	public DateTime getAdded() {
		return added;
	}

	public NutanixCluster setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	@Override
	public CommonConstants.HvType getHvType() {
		return CommonConstants.HvType.NUTANIX;
	}

	@Override
	public LicensedUnitIdentifier getLicensedUnitIdentifier() {
		// The licensing key combines the NUTANIX hypervisor type, the enum constant name
		// NUTANIX_CLUSTER, the uuid, the cluster name and the inventory id from
		// InventoryTypeService.toVid. String.valueOf turns a null uuid into the text "null" rather
		// than throwing.
		return new LicensedUnitIdentifier(CommonConstants.HvType.NUTANIX, NutanixConstants.TYPE.NUTANIX_CLUSTER.name(),
				String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
	}

	@Override
	public Integer getSocketCount() {
		return socketCount;
	}

	public NutanixCluster setSocketCount(Integer socketCount) {
		this.socketCount = socketCount;
		return this;
	}

	@Override
	public Integer getCoreCount() {
		return coreCount;
	}

	public NutanixCluster setCoreCount(Integer coreCount) {
		this.coreCount = coreCount;
		return this;
	}

	@Override
	public DateTime getUpdated() {
		return updated;
	}

	@Override
	public Integer getConnectionPort() {
		// Connection settings are not stored per cluster: port, address and credentials all come
		// from the owning discovery item. Editing the item therefore changes what every cluster
		// linked to it reports.
		return getDiscoveryItem().getPort();
	}

	@Override
	public String[] getAddresses() {
		// Returns a new single-element array holding the discovery item's host on each call.
		return new String[] {getDiscoveryItem().getHost()};
	}

	@Override
	public HostMountCredential getHostMountCredential() {
		// Builds a fresh credential object on each call from the item's current username and
		// password.
		return new HostMountCredential()
				.setUsername(getDiscoveryItem().getUsername())
				.setPassword(getDiscoveryItem().getPassword());
	}

	public NutanixCluster setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public String toString() {
		// Prints identity, condition and version only; the discovery item, CPU counts and
		// timestamps are left out.
		return "NutanixCluster{" +
				"\nid=" + id +
				",\n name='" + name + '\'' +
				",\n uuid='" + uuid + '\'' +
				",\n condition=" + condition +
				",\n version='" + version + '\'' +
				'}';
	}

	@Override
	public boolean isUnsupported() {
		// Both this verdict and the tracking key below come from the version string, so clusters
		// reporting the same version share one tracking key and one verdict.
		return !NutanixUtils.isSupportedVersion(getVersion());
	}

	@Override
	public String getTrackingKey() {
		return getVersion();
	}

	@Override
	public boolean hasChildItem() {
		// Always false: a cluster reports no child items.
		return false;
	}
}
