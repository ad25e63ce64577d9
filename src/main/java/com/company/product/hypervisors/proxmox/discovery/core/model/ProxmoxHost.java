/*
 * Persists one discovered Proxmox node, linked either to a cluster or directly to a standalone
 * discovery item. Connection details such as port and credentials are not stored per node but read
 * from the owning discovery item. That item is the cluster's item when a cluster is set, otherwise
 * the direct one. The hierarchy uses the same rule, preferring the cluster as parent, and a node
 * counts as accessible only when its stored condition and its parent are both accessible. The
 * stored version feeds hardware-version lookup and the supported-version checks.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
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

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "proxmox_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true, fluent = false)
@NoArgsConstructor
public class ProxmoxHost implements VirtualHost, DiscoveryItemAware<ProxmoxDiscoveryItem>, UnsupportedVersionTrackingAware {

    /**
     * Property names for building queries against this entity's fields.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_SERVICE_TAG = "serviceTag";
    public static final String COLUMN_HOSTNAME = "hostname";

    public static final String VERSION_UNKNOWN = "0";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Both links are lazy; a clustered node is reached through its cluster's discovery item, so
     * code must not rely on this field alone.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private ProxmoxDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private ProxmoxCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Hostname", nullable = false)
    private String hostname;

    /**
     * Stored and set from outside, unlike the discovery item, which derives its condition from its
     * state.
     */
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

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * @return the part of the UUID after the first "/"
     */
    public String getApiHostId() {
        // Example: a uuid of "a/b/c" yields "b/c"; a uuid without "/" yields an empty string.
        return StringUtils.substringAfter(uuid, "/");
    }

    @Override
    public Hierarchical getParent() {
        // The cluster wins when both links are set; with neither set this returns null.
        return ObjectUtils.firstNonNull(cluster, discoveryItem);
    }

    @Override
    public boolean isAccessible() {
        // Both levels must pass, so a normal node under an inaccessible cluster or discovery item
        // is still reported as inaccessible.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PROXMOX;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // The unit key joins uuid and hostname with "_"; for example uuid "u1" and hostname "pve1"
        // give "u1_pve1".
        return new LicensedUnitIdentifier(CommonConstants.HvType.PROXMOX, ProxmoxConstants.TYPE.PROXMOX_HOST.name(), uuid + "_" + hostname, getName(),
                InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        // Resolves the same owner as getParent, so the connection getters below read the cluster's
        // settings for clustered nodes.
        return cluster != null ? cluster.getDiscoveryItem() : discoveryItem;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Integer getConnectionPort() {
        // Every node of the same discovery item shares this port; there is no per-node port.
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        return new String[]{getHostNameOrIp()};
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Builds a new credential object on each call from the owning discovery item's username
        // and password.
        return new HostMountCredential().setUsername(getDiscoveryItem().getUsername()).setPassword(getDiscoveryItem().getPassword());
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public Long getHwVersion() {
        // Derived from the stored version string on each call; nothing is cached.
        return ProxmoxUtils.getMaxSupportedHwVersion(version);
    }

    public HostIdentityInfo getIdentityInfo() {
        return new HostIdentityInfo(name, uuid, hostname, version);
    }

    /**
     * A clustered node is addressed by its own stored hostname rather than by the cluster item's
     * address.
     */
    public String getHostNameOrIp() {
        // without a cluster, the discovery item's host is used
        return cluster == null ? discoveryItem.getHost() : hostname;
    }

    @Override
    public String toString() {
        return "ProxmoxHost{" +
                "id=" + id +
                ", discoveryItem=" + discoveryItem +
                ", cluster=" + cluster +
                ", name='" + name + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", hostname='" + hostname + '\'' +
                ", condition=" + condition +
                ", coreCount=" + coreCount +
                ", socketCount=" + socketCount +
                ", memorySize=" + memorySize +
                ", version=" + version +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    @Override
    public boolean isUnsupported() {
        // Unsupported when the version is outside either bound, above the maximum or below the
        // minimum.
        return ProxmoxUtils.isAboveMaximumSupportProxmoxVersion(getVersion()) || ProxmoxUtils.isBelowMinimumSupportedVersion(getVersion());
    }

    @Override
    public String getTrackingKey() {
        // The key is just the version, so all nodes running the same version share one key.
        return getVersion();
    }

    @Override
    public boolean hasChildItem() {
        // A node is a leaf in this hierarchy.
        return false;
    }
}
