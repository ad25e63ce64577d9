/*
 * JPA entity for one ESXi host, mapped to the vmware_Hosts table and cached read-write by
 * Hibernate. Scalar attributes come from vCenter; seven optional identity columns are read and
 * written as a group through EsxIdentityInfo. The discovery item, and with it the connection port
 * and mount credentials, is reached through the virtual center if one is set, otherwise through
 * the datacenter. Its parent in the hierarchy is the first non-null of cluster, folder, datacenter
 * and virtual center, and it counts as accessible only while its parent is too. updateItem and
 * cloneInstance copy scalar attributes only; relations, id, added and tenant stay with the
 * receiving instance.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An ESXi host row: where it sits in the vCenter tree (datacenter, cluster, folder), its
 * hardware and the identity attributes used to recognise it again after a move.
 */
@Entity(name = "VmwareEsxHost")
@Table(name = "vmware_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class EsxHost implements VirtualHost, DatacenterAware, CanAssignToTenant, DiscoveryItemAware<VmwareDiscoveryItem>,
        ItemMonitorable {

    /**
     * These strings equal the field names of the four parent relations below.
     */
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_DATACENTER = "datacenter";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_FOLDER = "folder";

    /**
     * The power state vCenter reports for the host.
     */
    public enum PowerState {
        /**
         * A stored null is read back as UNKNOWN by getPowerState.
         */
        ON,
        OFF,
        STANDBY,
        UNKNOWN
    }

    /**
     * Assigned by the database on insert, so null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The hardware UUID of the host.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Required column; with name and uuid it is copied on update and passed into the identity
     * built by getIdentityInfo.
     */
    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    @Basic
    @Column(name = "Hostname", nullable = true)
    private String hostname;

    /**
     * Not nullable: isAccessible calls isNormal on it, so it must be set before that check runs.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Nullable; update copies this raw field rather than the getter, so a null stays null instead
     * of turning into UNKNOWN.
     */
    @Basic
    @Column(name = "PowerState", nullable = true)
    private PowerState powerState;

    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    @Basic
    @Column(name = "SocketCount", nullable = true)
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount", nullable = true)
    private Integer coreCount;

    /**
     * Null is read as false by isFreeEsx; update copies the raw value, so null is kept as it is.
     */
    @Basic
    @Column(name = "FreeEsx", nullable = true)
    private Boolean freeEsx;

    /**
     * From here to apiVersion are the seven identity columns that setIdentityInfo writes together
     * and hasIdentityInfo tests.
     */
    @Basic
    @Column(name = "ServiceTag", nullable = true)
    private String serviceTag;

    @Basic
    @Column(name = "OemSpecificInfo", nullable = true, length = 1024)
    private String oemSpecificInfo;

    @Basic
    @Column(name = "SslThumbprint", nullable = true)
    private String sslThumbprint;

    @Basic
    @Column(name = "AssetTag", nullable = true)
    private String assetTag;

    @Basic
    @Column(name = "ManagementAddress", nullable = true)
    private String managementAddress;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "ApiVersion", nullable = true)
    private String apiVersion;

    /**
     * Eagerly fetched, unlike the other relations, and checked first by getDiscoveryItem.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = true)
    private VirtualCenter virtualCenter;

    /**
     * Lazy; the source of the discovery item when no virtual center is set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = true)
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId", nullable = true)
    private Folder folder;

    /**
     * Starts empty so a new host never returns null; the setter replaces the list object rather
     * than its contents.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_EsxHostDatastores", joinColumns = @JoinColumn(name = "EsxHostId"),
            inverseJoinColumns = @JoinColumn(name = "DatastoreId"))
    private List<Datastore> datastores = new ArrayList<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_EsxHostNetworks", joinColumns = @JoinColumn(name = "EsxHostId"),
            inverseJoinColumns = @JoinColumn(name = "NetworkId"))
    private List<Network> networks = new ArrayList<>();

    /**
     * Persisted as epoch milliseconds by a custom Hibernate type; set by cloneInstance and never
     * changed by update.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Reset to the current time on every update, including the one inside cloneInstance.
     */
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

    public EsxHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public EsxHost setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public EsxHost setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public EsxHost setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public EsxHost setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public PowerState getPowerState() {
        // Maps a missing value to UNKNOWN so callers never get null.
        return powerState == null ? PowerState.UNKNOWN : powerState;
    }

    public EsxHost setPowerState(PowerState powerState) {
        this.powerState = powerState;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public EsxHost setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    public EsxHost setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public EsxHost setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    /**
     * True when the host runs under the free ESXi licence, which has no backup APIs.
     */
    public boolean isFreeEsx() {
        // Null-safe: a null freeEsx reads as false.
        return Boolean.TRUE.equals(freeEsx);
    }

    public EsxHost setFreeEsx(Boolean freeEsx) {
        this.freeEsx = freeEsx;
        return this;
    }

    /**
     * A host outside any cluster.
     */
    public boolean isStandalone() {
        return cluster == null;
    }

    /**
     * Builds the identity of this host from its stored attributes.
     */
    public EsxIdentityInfo getIdentityInfo() {
        // Returns null when none of the seven identity columns is set, even if name, morId and
        // uuid are present.
        if (!hasIdentityInfo()) {
            return null;
        }
        return new EsxIdentityInfo(name, morId, uuid, serviceTag, oemSpecificInfo, sslThumbprint, assetTag,
                managementAddress, version, apiVersion, hostname);
    }

    /**
     * True once any of the identity attributes beyond name, MOR id and UUID has been stored.
     */
    public boolean hasIdentityInfo() {
        // Hostname is not tested, so a host with only a hostname still reports no identity info.
        return serviceTag != null || oemSpecificInfo != null || sslThumbprint != null || assetTag != null
                || managementAddress != null || version != null || apiVersion != null;
    }

    /**
     * Stores the identity attributes of the given identity; name, MOR id and hardware UUID are
     * kept in their own columns and set separately.
     */
    public EsxHost setIdentityInfo(EsxIdentityInfo identityInfo) {
        if (identityInfo == null) {
            // Clears only the seven identity columns; hostname keeps its value.
            serviceTag = oemSpecificInfo = sslThumbprint = assetTag = managementAddress = version = apiVersion = null;
        } else {
            serviceTag = identityInfo.getServiceTag();
            oemSpecificInfo = identityInfo.getOemSpecificInfo();
            sslThumbprint = identityInfo.getSslThumbprint();
            assetTag = identityInfo.getAssetTag();
            managementAddress = identityInfo.getManagementAddress();
            version = identityInfo.getVersion();
            apiVersion = identityInfo.getApiVersion();
            // A null hostname in the identity keeps the stored one, so the identity can set a
            // hostname but never clear it.
            if (identityInfo.getHostname() != null) {
                hostname = identityInfo.getHostname();
            }
        }
        return this;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public EsxHost setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public EsxHost setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public EsxHost setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public EsxHost setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public List<Datastore> getDatastores() {
        return datastores;
    }

    public EsxHost setDatastores(List<Datastore> datastores) {
        this.datastores = datastores;
        return this;
    }

    public List<Network> getNetworks() {
        return networks;
    }

    public EsxHost setNetworks(List<Network> networks) {
        this.networks = networks;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public EsxHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public EsxHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // Combines the VMware type, the ESX type name, the uuid as text, the name and the
        // inventory vid.
        return new LicensedUnitIdentifier(CommonConstants.HvType.VMWARE, VmwareConstants.TYPE.VMWARE_ESX.name(),
                String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getConnectionPort() {
        // Taken from the discovery item, so a host reached through a vCenter uses that item's
        // port.
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        // The management address first, then the host name and the inventory name, without repeats.
        List<String> addresses = new ArrayList<>(3);
        // Example: management address A, empty hostname, name A gives [A]; the empty value and the
        // repeat are both skipped.
        for (String address : new String[]{managementAddress, hostname, name}) {
            if (address != null && !address.isEmpty() && !addresses.contains(address)) {
                addresses.add(address);
            }
        }
        // Gives an empty array when all three values are null or empty.
        return addresses.toArray(new String[0]);
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Username and password come from the discovery item, not from any column of the host.
        return new HostMountCredential().setUsername(getDiscoveryItem().getUsername())
                .setPassword(getDiscoveryItem().getPassword());
    }

    @Override
    public Hierarchical getParent() {
        // The cluster wins over the folder, which wins over the datacenter and then the virtual center.
        return ObjectUtils.firstNonNull(new Hierarchical[]{cluster, folder, datacenter, virtualCenter});
    }

    @Override
    public boolean isAccessible() {
        // Walks up the hierarchy: the host needs a normal condition, and its parent must also be
        // accessible, which goes on recursively.
        Hierarchical parent = getParent();
        // Example: a normal host in an inaccessible cluster returns false; with no parent at all,
        // only the condition decides.
        return getCondition().isNormal() && (parent == null || parent.isAccessible());
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Throws NullPointerException when both virtual center and datacenter are null;
        // getConnectionPort and getHostMountCredential depend on it too.
        return virtualCenter != null ? virtualCenter.getDiscoveryItem() : datacenter.getDiscoveryItem();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public EsxHost setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public EsxHost cloneInstance(String masterTenantVid) {
        // Relations are not copied; the caller sets the virtual center, datacenter, cluster,
        // folder, datastores and networks before saving.
        EsxHost host = new EsxHost().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        // update copies the scalar attributes and condition and stamps updated, so a fresh clone
        // has added and updated both set to the current time.
        host.update(this);
        return host;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException for anything other than an EsxHost; it changes this instance
        // and returns it, not newItem.
        update((EsxHost) newItem);
        return this;
    }

    private void update(EsxHost other) {
        // setIdentityInfo runs after setHostname, and its non-null hostname, built from the same
        // field, overwrites it. Id, added, tenant and every relation are left untouched.
        setName(other.getName()).setUuid(other.getUuid()).setMorId(other.getMorId()).setHostname(other.getHostname())
                .setPowerState(other.powerState).setHwVersion(other.getHwVersion())
                .setSocketCount(other.getSocketCount()).setCoreCount(other.getCoreCount()).setFreeEsx(other.freeEsx)
                .setIdentityInfo(other.getIdentityInfo()).setUpdated(DatetimeUtils.getCurrentDatetime());
        // Done on its own because setCondition returns void and cannot join the chain.
        setCondition(other.getCondition());
    }

    @Override
    public String toString() {
        // Reads scalar fields only, so printing never loads a lazy relation.
        return "EsxHost{name='" + name + "', morId='" + morId + "', hostname='" + hostname + "', condition="
                + condition + ", powerState=" + powerState + '}';
    }
}
