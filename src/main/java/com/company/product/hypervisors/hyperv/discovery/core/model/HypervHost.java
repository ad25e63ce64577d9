/*
 * Persists one Hyper-V host as a JPA entity in the hyperv_Hosts table, with read-write
 * second-level caching. A host hangs either under a cluster or directly under a discovery item,
 * and getParent, getDiscoveryItem and getHostNameOrIp each choose between those two links,
 * preferring the cluster when it is set. Connection port and mount credentials are read through
 * the resolved discovery item, so that link must be reachable before they are called.
 * cloneInstance and updateItem share the private update routine, which copies discovered
 * attributes and stamps the update time while leaving id, parent links, added and tenant as they
 * are.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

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

/**
 * We represent HVHost in the system.
 *
 */
@Entity
@Table(name = "hyperv_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervHost implements VirtualHost, DiscoveryItemAware<HypervDiscoveryItem>, CanAssignToTenant, UnsupportedVersionTrackingAware {
    // region constants

    /**
     * DiscoveryItem column name.
     */
    public static final String COLUMN_DI = "discoveryItem";
    /**
     * Cluster column name.
     */
    public static final String COLUMN_CLUSTER = "cluster";
    /**
     * Guid column name.
     */
    public static final String COLUMN_UUID = "uuid";
    /**
     * BIOS guid column name.
     */
    public static final String COLUMN_BIOS_GUID = "biosGuid";
    /**
     * Version column name.
     */
    public static final String COLUMN_VERSION = "version";
    /**
     * Service tag column name.
     */
    public static final String COLUMN_SERVICE_TAG = "serviceTag";
    /**
     * Hostname column name.
     */
    public static final String COLUMN_HOSTNAME = "hostname";

    /**
     * Unknown version.
     */
    public static final String VERSION_UNKNOWN = "0";

    /**
     * MasterTenant column name.
     */
    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";
    // endregion

    // region fields

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Direct discovery-item link, loaded lazily and used for standalone hosts; when cluster is
     * set, getDiscoveryItem ignores this field and goes through the cluster instead.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private HypervDiscoveryItem discoveryItem;

    /**
     * Owning cluster, nullable and lazily loaded; when non-null it takes precedence over
     * discoveryItem in getParent, getDiscoveryItem and getHostNameOrIp.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private HypervCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Declared non-nullable; also feeds the licensed-unit identifier and the identity info built
     * further down.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "BiosGuid", nullable = true)
    private String biosGuid;

    @Basic
    @Column(name = "ServiceTag", nullable = true)
    private String serviceTag;

    /**
     * Used as the address only for clustered hosts; a standalone host reports the discovery item's
     * host instead, see getHostNameOrIp.
     */
    @Basic
    @Column(name = "Hostname", nullable = false)
    private String hostname;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    /**
     * Read by HypervUtils for the hardware version, RTC support and the unsupported-version check,
     * and returned as the tracking key.
     */
    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;

    /**
     * Set to the current time by cloneInstance and never changed by update, so it keeps the
     * creation time of this row.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Refreshed to the current time by every call to update, which runs both on clone and on
     * updateItem, even when no attribute changed.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Tenant key; update leaves it untouched, so only setMasterTenantVid or cloneInstance changes
     * it.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;
    // endregion

    // region getters/setters

    @Override
    public Long getId() {
        return id;
    }

    public HypervHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public HypervHost setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public HypervHost setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public HypervHost setBiosGuid(String biosGuid) {
        this.biosGuid = biosGuid;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public HypervHost setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    /**
     * Clustered hosts report their cluster as parent, standalone ones their discovery item, as
     * ObjectUtils.firstNonNull is given cluster first.
     */
    @Override
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(cluster, discoveryItem);
    }

    /**
     * A host is accessible only when its own condition is normal and its parent reports
     * accessible, so an inaccessible cluster or discovery item makes its hosts inaccessible too; a
     * null condition throws NullPointerException before the parent is consulted.
     */
    @Override
    public boolean isAccessible() {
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

    /**
     * Constant HYPERV, independent of any field.
     */
    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    /**
     * String.valueOf turns a null uuid into the text "null" rather than failing;
     * InventoryTypeService.toVid supplies this host's inventory id as the last part.
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        return new LicensedUnitIdentifier(
                CommonConstants.HvType.HYPERV,
                HypervConstants.TYPE.HYPERV_HOST.name(),
                String.valueOf(uuid),
                getName(),
                InventoryTypeService.toVid(this)
        );
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    public HypervHost setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    public Long getFlags() { return flags; }

    public HypervHost setFlags(Long flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Clustered hosts take the discovery item from their cluster, and the host's own discoveryItem
     * field is ignored in that case; standalone hosts use the field directly.
     */
    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return cluster != null ? cluster.getDiscoveryItem() : discoveryItem;
    }

    public HypervHost setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public HypervCluster getCluster() {
        return cluster;
    }

    public HypervHost setCluster(HypervCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public HypervHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public HypervHost setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Port comes from the resolved discovery item, so a NullPointerException follows if
     * getDiscoveryItem returns null.
     */
    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    /**
     * Always a single-entry array built from getHostNameOrIp.
     */
    @Override
    public String[] getAddresses() {
        return new String[]{getHostNameOrIp()};
    }

    /**
     * Username and password are copied from the resolved discovery item, so a clustered host uses
     * the credentials of its cluster's discovery item.
     */
    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential()
                .setUsername(getDiscoveryItem().getUsername())
                .setPassword(getDiscoveryItem().getPassword());
    }

    public HypervHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public HypervHost setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public HypervHost setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public HypervHost setVersion(String version) {
        this.version = version;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public HypervHost setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Derived on each call from version through HypervUtils rather than stored.
     */
    public Long getHwVersion() {
        return HypervUtils.getMaxSupportedHwVersion(version);
    }

    public boolean isRTCSupport() {
        return HypervUtils.isRTCSupport(version);
    }

    /**
     * Bundles the identity fields in constructor order name, uuid, biosGuid, serviceTag, hostname,
     * version; the argument order must stay in step with HostIdentityInfo's constructor.
     */
    public HostIdentityInfo getIdentityInfo() {
        return new HostIdentityInfo(name, uuid, biosGuid, serviceTag, hostname, version);
    }

    /**
     * Standalone hosts are addressed by the discovery item's host value, clustered hosts by their
     * own hostname; this reads the discoveryItem field directly rather than getDiscoveryItem, so a
     * standalone host with a null discoveryItem throws NullPointerException.
     */
    public String getHostNameOrIp() {
        return cluster == null ? discoveryItem.getHost() : hostname;
    }
    // endregion

    // region override methods

    @Override
    public String toString() {
        return "HypervHost{" +
                "id=" + id +
                ", discoveryItem=" + discoveryItem +
                ", cluster=" + cluster +
                ", name='" + name + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", hostname='" + hostname + '\'' +
                ", biosGuid='" + RenderingUtils.obfuscate(biosGuid) + '\'' +
                ", serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' +
                ", condition=" + condition +
                ", coreCount=" + coreCount +
                ", socketCount=" + socketCount +
                ", memorySize=" + memorySize +
                ", version=" + version +
                ", flags=" + flags +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    /**
     * Builds a copy for another tenant: a new instance with the given tenant and added set to now,
     * then update copies the discovered attributes. Id, cluster and discoveryItem are not copied,
     * so the caller must attach the clone to a parent before getParent, getDiscoveryItem or the
     * connection methods are used.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        HypervHost host = new HypervHost()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        // Runs on the new instance with this as source, so the copy also gets condition and a
        // fresh updated time.
        host.update(this);
        return host;
    }

    /**
     * Casts the argument to HypervHost, so any other Identifiable type throws ClassCastException;
     * a null argument passes the cast and fails inside update.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((HypervHost) newItem);
        return this;
    }

    /**
     * Copies every discovered attribute from the source host in one fluent chain and stamps
     * updated with the current time.
     */
    private void update(HypervHost host) {
        this.setBiosGuid(host.getBiosGuid())
                .setCoreCount(host.getCoreCount())
                .setFlags(host.getFlags())
                .setHostname(host.getHostname())
                .setMemorySize(host.getMemorySize())
                .setName(host.getName())
                .setServiceTag(host.getServiceTag())
                .setSocketCount(host.getSocketCount())
                .setUuid(host.getUuid())
                .setVersion(host.getVersion())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // Condition is set outside the chain because setCondition is the interface's void setter
        // and cannot be chained.
        setCondition(host.getCondition());
    }

    /**
     * Delegates to HypervUtils on the stored version; getTrackingKey returns that same version
     * string as the alarm tracking key.
     */
    @Override
    public boolean isUnsupported() {
        return HypervUtils.isAboveMaximumSupportHypervVersion(getVersion());
    }

    @Override
    public String getTrackingKey() {
        return getVersion();
    }

    /**
     * Constant false; Network rows point to a host, but this method does not count them as child
     * items.
     */
    @Override
    public boolean hasChildItem() {
        return false;
    }
    // endregion
}
