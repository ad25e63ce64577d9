/*
 * Persists a Proxmox storage as a cached JPA entity and exposes it through the generic Storage
 * interface. Capacity and free space come from discovery, and allocated and consumed space are
 * derived from them. Compression, deduplication and online status are fixed answers. The parent
 * depends on how many hosts reference the storage: exactly one host makes that host the parent,
 * and otherwise the optional cluster is. The discovery item is read through the cluster when there
 * is one, else through the first host, and the type string decides which snapshot capabilities are
 * reported.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

@Entity
@Table(name = "proxmox_Storages")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxStorage implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<ProxmoxDiscoveryItem> {

//        Cannot have Tpm disk's on cifs type storage
    private enum SNAPSHOT_SUPPORTED {
        /**
         * Storage type names that isSnapshotSupported matches case-insensitively against the type
         * field.
         */
        ZFSPOOL, DIR, BTRFS, NFS,  CIFS, GLUSTERFS, CEPHFS, LVMTHIN, RBD, ZFS
    }

//        only these types of storage can support snapshot for TPM disk
    private enum TPM_DISK_SNAPSHOT_SUPPORTED{
        /**
         * A subset of SNAPSHOT_SUPPORTED, checked by isSnapshotSupportedForTpmDisk.
         */
        ZFSPOOL, LVMTHIN, RBD, ZFS
    }

    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_CLUSTER = "cluster";
    /**
     * Property path through the hosts collection, for filtering storages by the id of a linked
     * host.
     */
    public static final String COLUMN_HOST_ID = "hosts.id";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Nullable, because a storage seen only through a host may have no cluster; getParent and
     * getDiscoveryItem then fall back to the hosts list.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private ProxmoxCluster cluster;

    /**
     * Hosts linked through the proxmox_StoragesHosts join table; the size of this list decides the
     * parent in getParent.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "proxmox_StoragesHosts",
            joinColumns = @JoinColumn(name = "StorageId", referencedColumnName = "Id"),
            inverseJoinColumns = @JoinColumn(name = "HostId", referencedColumnName = "Id"))
    private List<ProxmoxHost> hosts;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Capacity and free space are non-null wrappers that getCapacity, getFreeSpace and
     * getAllocated unbox, so a null value would throw there.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;

    @Basic
    @Column(name = "Content")
    private String content;

    /**
     * Proxmox storage type name, compared against the snapshot enums; a null or unknown type gives
     * no snapshot support.
     */
    @Basic
    @Column(name = "Type")
    private String type;

    @Basic
    @Column(name = "isSnapshotAsVolumeChain")
    private boolean isSnapshotAsVolumeChain;

    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Added")
    private DateTime added;

    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Updated")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAccessible() {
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
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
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
        // Used space is capacity minus free space: for example, 500 with 120 free gives 380.
        // getConsumed returns the same figure.
        return capacity - freeSpace;
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public long getConsumed() {
        return getAllocated();
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Stateful.STATE getState() {
        // NORMAL maps to OK, and both NOT_FOUND and INACCESSIBLE map to INACCESSIBLE; any other
        // condition throws FeatureNotSupportedException.
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
                return Stateful.STATE.INACCESSIBLE;
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public Hierarchical getParent() {
        // a storage attached to a single host belongs to that host, otherwise to the cluster
        final ProxmoxHost host = hosts != null && hosts.size() == 1 ? hosts.get(0) : null;
        // Two or more hosts, or an empty or null list, leave host null, so the cluster is offered
        // in its place.
        return ObjectUtils.firstNonNull(host, cluster);
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        // The cluster's discovery item is preferred; without a cluster the storage needs at least
        // one host, because hosts.get(0) throws on an empty list.
        return cluster != null ? cluster.getDiscoveryItem() : getHosts().get(0).getDiscoveryItem();
    }

    public boolean isSameDiscoveryItem(DiscoveryItem di) {
        if (di == null) return false;
        // Matching is by id, not by instance, so a different loaded copy of the same discovery
        // item still counts as the same.
        return getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public String getTypeName() {
        return null;
    }

    public boolean isSnapshotSupported(){
        for(final SNAPSHOT_SUPPORTED ss : SNAPSHOT_SUPPORTED.values()){
            // equalsIgnoreCase lets "zfspool" or "ZFSPOOL" match ZFSPOOL, and a null type never
            // matches, so the method then returns false.
            if(ss.name().equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    public boolean isSnapshotSupportedForTpmDisk(){
        // Uses the same matching as isSnapshotSupported over the narrower TPM list, so "nfs"
        // supports snapshots in general but not for a TPM disk.
        for(final TPM_DISK_SNAPSHOT_SUPPORTED ss : TPM_DISK_SNAPSHOT_SUPPORTED.values()){
            if(ss.name().equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "ProxmoxStorage{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacity=" + capacity +
                ", freeSpace=" + freeSpace +
                ", content=" + content +
                ", type=" + type +
                ", snapshotAsVolumeChain=" + isSnapshotAsVolumeChain +
                ", condition=" + condition +
                '}';
    }
}
