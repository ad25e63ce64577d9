/*
 * Persists one discovered hypervisor host under a virtual center in the vcloud_Hosts table and
 * exposes it as a VirtualHost. Overloaded setters translate vSphere power and connection states
 * into the local PowerState and NativeState enums, and CPU counts arriving as shorts are widened
 * to Integer. Connection port, mount credential and discovery item are not stored but read through
 * the virtual center's discovery item, so the virtualCenter association must be set first.
 * Accessibility combines the host's own condition with the virtual center's, and the licensed unit
 * identifier is built from morId, hostname and uuid; most setters return this for chaining.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;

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
 * Host entity from inventory.
 * Instance of vSphere Host
 *
 */
@Entity(name = "VcloudHost")
@Table(name = "vcloud_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Host implements VirtualHost, VirtualCenterAware, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Each constant holds the exact Java field name it is named after (hostname, virtualCenter,
     * morId), so renaming one of those fields means changing the matching constant too.
     */
    public static final String FIELD_HOSTNAME = "hostname";

    public static final String FIELD_VIRTUAL_CENTER = "virtualCenter";

    public static final String FIELD_MOR_ID = "morId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    /**
     * Nullable column: when absent it still takes part in the licensed unit identifier, appearing
     * there as the text null.
     */
    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    @Basic
    @Column(name = "Hostname", nullable = false)
    private String hostname;

    /**
     * Stored as one string; getAddresses does not read it and returns the hostname instead.
     */
    @Basic
    @Column(name = "IpAddresses", nullable = false)
    private String ipaddresses;

    /**
     * Both state columns are nullable, so a host persisted before either state setter runs keeps
     * null here.
     */
    @Basic
    @Column(name = "PowerState", nullable = true)
    private PowerState powerState;
    @Basic
    @Column(name = "NativeState", nullable = true)
    private NativeState nativeState;


    /**
     * Lazily loaded owner; getConnectionPort, getDiscoveryItem, getHostMountCredential and
     * isSameDiscoveryItem all dereference it, so they throw NullPointerException until it is set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "ThreadCount", nullable = true)
    private Integer threadCount;

    /**
     * Power states.
     */
    public static enum PowerState {
        ON, OFF, STANDBY, MAINTENANCE, UNKNOWN
    }

    /**
     * Indicates the state right from vSphere.
     */
    public enum NativeState {
        CONNECTED, DISCONNECTED, NOT_RESPONDING, UNKNOWN
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    public Host setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }


    public Host setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Host setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Host setName(String name) {
        this.name = name;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Host setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Integer getConnectionPort() {
        // The port comes from the discovery item through the virtual center, not from the host, so
        // every host under one discovery item reports the same port.
        return this.getDiscoveryItem().getPort();
    }

    public Host setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Host setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    /**
     * Overload for a short package count: the cast widens it to int before autoboxing, so a caller
     * passing a short picks this version and one passing an Integer picks the other.
     */
    public Host setSocketCount(short numCpuPackages) {
        this.socketCount = (int) numCpuPackages;
        return this;
    }

    public Integer getThreadCount() {
        return threadCount;
    }

    /**
     * The thread count has only this short-taking setter, so callers holding an Integer must
     * narrow it first; the column is nullable, so getThreadCount returns null until this runs.
     */
    public Host setThreadCount(short numCpuThreads) {
        this.threadCount = (int) numCpuThreads;
        return this;
    }

    public PowerState getPowerState() {
        return powerState;
    }

    public Host setPowerState(PowerState powerState) {
        this.powerState = powerState;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Host setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public Host setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public String getIpaddresses() {
        return ipaddresses;
    }

    public Host setIpaddresses(String ipaddresses) {
        this.ipaddresses = ipaddresses;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public Host setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Host setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }


    @Override
    public Hierarchical getParent() {
        return this.virtualCenter;
    }

    @Override
    public boolean isAccessible() {
        // True only when the host's own condition is normal and the parent virtual center is
        // accessible as well, so both condition and virtualCenter must be set.
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    public NativeState getNativeState() {
        return nativeState;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return this.virtualCenter.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    public boolean isSameDiscoveryItem(VcloudDiscoveryItem di) {
        if (di == null) {
            return false;
        }
        // Matches by discovery item id with equals; a null argument returns false without touching
        // the virtual center.
        return this.getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public String[] getAddresses() {
        // Returns a one-element array holding only the hostname; the stored IP address string is
        // not included.
        return new String[]{this.hostname};
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Builds a fresh credential on each call from the discovery item's username and password,
        // resolving the discovery item twice through the virtual center.
        return new HostMountCredential().setUsername(this.getDiscoveryItem().getUsername()).setPassword(this.getDiscoveryItem().getPassword());
    }

    /**
     * Sets native state from real {@link HostSystemConnectionState} instance.
     *
     * @param nativeState nativeState
     */
    public void setNativeState(HostSystemConnectionState nativeState) {
        // A missing connection state is recorded as UNKNOWN rather than left null, and any vSphere
        // constant without a local counterpart also falls to UNKNOWN.
        if (nativeState == null) {
            this.nativeState = NativeState.UNKNOWN;
            return;
        }
        switch (nativeState) {
            case CONNECTED:
                this.nativeState = NativeState.CONNECTED;
                break;
            case NOT_RESPONDING:
                this.nativeState = NativeState.NOT_RESPONDING;
                break;
            case DISCONNECTED:
                this.nativeState = NativeState.DISCONNECTED;
                break;
            default:
                this.nativeState = NativeState.UNKNOWN;
                break;
        }
    }

    /**
     * Setting power state from vSphere specific {@link HostSystemPowerState} instance.
     *
     * @param powerState powerState
     * @return {@link Host}
     */
    public Host setPowerState(HostSystemPowerState powerState) {
        // Maps POWERED_ON, POWERED_OFF, STAND_BY and UNKNOWN one to one, so MAINTENANCE can only
        // come from the other overload; any other constant hits the empty default and keeps the
        // previous power state, and a null argument throws NullPointerException from the switch.
        switch (powerState) {
            case POWERED_ON:
                this.powerState = PowerState.ON;
                break;
            case POWERED_OFF:
                this.powerState = PowerState.OFF;
                break;
            case STAND_BY:
                this.powerState = PowerState.STANDBY;
                break;
            case UNKNOWN:
                this.powerState = PowerState.UNKNOWN;
                break;
            default:
                break;
        }
        return this;
    }

    @Override
    public String toString() {
        return "Host{" +
                "name='" + name + '\'' +
                ", morId='" + morId + '\'' +
                ", hostname='" + hostname + '\'' +
                '}';
    }

    /**
     * Returns an instance that uniquely identifies the licensed unit.
     *
     * @return {@link LicensedUnitIdentifier}
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // The unit key joins morId, hostname and uuid with underscores: morId host-10, hostname
        // esx01 and no uuid give host-10_esx01_null; the type string is the name of the
        // VCLOUD_HOST constant.
        return new LicensedUnitIdentifier(CommonConstants.HvType.VCLOUD,
                VcloudConstants.TYPE.VCLOUD_HOST.name(),
                morId + "_" + hostname + "_" + this.uuid,
                this.getName(),
                InventoryTypeService.toVid(this));
    }
}
