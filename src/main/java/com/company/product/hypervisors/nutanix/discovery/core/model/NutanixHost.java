/*
 * Persists one host discovered in a cluster as a JPA entity with field access and a read-write
 * second-level cache. Its fluent setters return the entity, so discovery code can fill a host in
 * one chained expression. The port, credentials and discovery item all come from the lazily loaded
 * cluster, so cluster must be set, and loadable, before those getters run. Accessibility combines
 * the host's own condition with its parent's, and the licensing identity is built fresh from uuid,
 * name and the inventory vid on each call.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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

@Entity
@Table(name = "nutanix_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixHost implements VirtualHost, DiscoveryItemAware<NutanixDiscoveryItem> {

    /**
     * Property path through cluster to its discovery item, meant for entity queries; like the
     * constants below, these are field names, not table columns ("name" versus the "Name" column).
     */
    public static final String COLUMN_DI = "cluster.discoveryItem";

    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_HOSTNAME = "hostname";
    public static final String COLUMN_HYPERVISOR_TYPE = "hypervisorType";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy fetch leaves a proxy here, so any getter that reaches through cluster may need an open
     * persistence session when it first touches it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private NutanixCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "HypervisorType", nullable = false)
    private String hypervisorType;

    @Basic
    @Column(name = "MaintenanceMode", nullable = false)
    private Boolean maintenanceMode;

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

    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    /**
     * Added and Updated carry no nullable=false, so unlike the other columns they may stay null;
     * both are converted through the named custom Hibernate type.
     */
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

    public NutanixHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public NutanixHost setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public NutanixHost setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public NutanixHost setHostname(String hostname) {
        this.hostname = hostname;

        return this;
    }

    @Override
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(cluster);
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits: if this host's condition is not normal the cluster is never consulted;
        // otherwise the parent must also be accessible. A null condition or null cluster throws
        // NullPointerException.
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

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" rather than failing; the vid is
        // derived from this entity by InventoryTypeService.
        return new LicensedUnitIdentifier(
                CommonConstants.HvType.NUTANIX,
                NutanixConstants.TYPE.NUTANIX_HOST.name(),
                String.valueOf(uuid),
                getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    public NutanixHost setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        // Dereferences cluster directly, so a host without a cluster throws NullPointerException
        // here and in every getter built on this one.
        return cluster.getDiscoveryItem();
    }

    public NutanixCluster getCluster() {
        return cluster;
    }

    public NutanixHost setCluster(NutanixCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NutanixHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        // Always a one-element array holding the hostname, even when it is null.
        return new String[]{getHostNameOrIp()};
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Builds a new credential object on each call, reading username and password separately
        // from the cluster's discovery item.
        return new HostMountCredential()
                .setUsername(getDiscoveryItem().getUsername())
                .setPassword(getDiscoveryItem().getPassword());
    }

    public NutanixHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public NutanixHost setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public NutanixHost setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public NutanixHost setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Not stored; recomputed from the version string on every call by NutanixUtils.
     */
    public Long getHwVersion() {
        return NutanixUtils.extractHwVersion(version);
    }

    /**
     * Returns the stored hostname unchanged; getAddresses depends on it.
     */
    public String getHostNameOrIp() {
        return hostname;
    }


    public String getHypervisorType() {
        return hypervisorType;
    }

    public Boolean getMaintenanceMode() {
        return maintenanceMode;
    }

    public NutanixHost setMaintenanceMode(Boolean maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
        return this;
    }

    public NutanixHost setHypervisorType(String hypervisorType) {
        this.hypervisorType = hypervisorType;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out cluster, so printing a host never triggers the lazy cluster load; added and
        // updated are also omitted.
        return "NutanixHost{" +
                "\n" + "id=" + id +
                ",\n" + " name='" + name + '\'' +
                ",\n" + " uuid='" + uuid + '\'' +
                ",\n" + " hypervisorType='" + hypervisorType + '\'' +
                ",\n" + " maintenanceMode='" + maintenanceMode + '\'' +
                ",\n" + " hostname='" + hostname + '\'' +
                ",\n" + " condition=" + condition +
                ",\n" + " coreCount=" + coreCount +
                ",\n" + " socketCount=" + socketCount +
                ",\n" + " memorySize=" + memorySize +
                ",\n" + " version='" + version + '\'' +
                '}';
    }
}
