/*
 * Maps one Nutanix VM to nutanix_VirtualMachines and adapts it to the generic VM, discovery and
 * version-tracking interfaces. The VM owns its disks, NICs, savepoints and original-info record
 * through cascading associations, and many answers are derived from those children: capacity is
 * summed from disk sizes, storage and network names are collected from disks and NICs, and the
 * shared and volume-group checks scan the disk list. Hierarchy, discovery item and version
 * tracking all go through the cluster, while the current host is kept separately. IP addresses are
 * stored as one comma-joined string and split again on read.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Model object holding {@link VirtualMachine}
 */
@Entity(name = "NutanixVirtualMachine")
@Table(name = "nutanix_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine,
        DiscoveryItemAware<NutanixDiscoveryItem>, UnsupportedChildVersionTrackingAware
{
    /**
     * These property-name constants match the Java field names (name, uuid, cluster, host), not
     * the capitalized database columns.
     */
    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_UUID = "uuid";

    public static final String COLUMN_CLUSTER = "cluster";

    public static final String COLUMN_HOST = "host";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and nullable, so a VM may have no current host recorded; it is read through
     * getCurrentHost, not getHost.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = true)
    private NutanixHost host;

    /**
     * Mandatory cluster; it is the VM's parent and the source of its discovery item, so most
     * delegating methods require it to be set.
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
    @Column(name = "Supported", nullable = false)
    private Boolean supported;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "PowerState", nullable = false)
    private VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    /**
     * Inverse side of VirtualDisk.installedInVm; cascade plus orphanRemoval means saving the VM
     * saves its disks and removing a disk from this list deletes its row. Loaded ordered by name.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks;

    /**
     * Same ownership rules as virtualDisks, applied to NICs; the first NIC by name supplies the
     * primary MAC address.
     */
    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics;

    /**
     * Unidirectional one-to-many, so the NutanixVmSavepointId foreign key lives in the savepoint
     * table. Ordering by created ascending is what lets getLastSavepoint take the last element as
     * the newest.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "NutanixVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    /**
     * Nullable; getReplicationState reports a null value as UNKNOWN.
     */
    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId", nullable = true)
    private OriginalInfo originalInfo;

    /**
     * Holds all addresses joined with commas; the 4096 length bounds the combined string.
     */
    @Basic
    @Column(name = "IpAddress", nullable = true, length = 4096)
    private String ipAddress;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "IsReplica", nullable = false)
    private Boolean isReplica;

    /**
     * The BIOS UUID is not stored separately; the VM UUID is returned.
     */
    public String getBiosUuid()
    {
        return uuid;
    }

    @Override
    public boolean isAccessible()
    {
        // Accessible only when this VM's condition is normal and its cluster is accessible; disks
        // reuse this through their own isAccessible.
        return getCondition().isNormal()
                && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType()
    {
        return CommonConstants.HvType.NUTANIX;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers()
    {
        // Exactly one identifier per VM, built from the Nutanix hypervisor type, the NUTANIX_VM
        // type name, UUID, name and the inventory id derived by InventoryTypeService.
        return CollectionUtils.set(new LicensedUnitIdentifier[]{new LicensedUnitIdentifier(CommonConstants.HvType.NUTANIX,
                NutanixConstants.TYPE.NUTANIX_VM.name(), getUuid(), getName(), InventoryTypeService.toVid(this))});
    }

    @Override
    public String getPluginIdentifier()
    {
        return getUuid();
    }

    @Override
    public NutanixCluster getHost()
    {
        // The interface's host role is filled by the cluster; the actual host field is available
        // through getCurrentHost.
        return cluster;
    }

    public NutanixHost getCurrentHost()
    {
        return host;
    }

    @Override
    public NutanixCluster getCluster()
    {
        return cluster;
    }

    public VirtualMachine setCluster(NutanixCluster cluster)
    {
        this.cluster = cluster;
        return this;
    }

    @Override
    public List<Savepoint> getSavepoints()
    {
        return savepoints;
    }

    public VirtualMachine setSavepoints(List<Savepoint> savepoints)
    {
        this.savepoints = savepoints;
        return this;
    }

    @Override
    public Hierarchical getParent()
    {
        return cluster;
    }

    @Override
    public Hierarchical.CONDITION getCondition()
    {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition)
    {
        this.condition = condition;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Long getCapacityKb()
    {
        // Sums disk capacities in KB: disks of 1024 and 2048 KB give 3072, and an empty list gives
        // 0. The disk list and every disk's capacity must be non-null, since the list is iterated
        // and each capacity is unboxed.
        long size = 0L;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks)
        {
            size += item.getCapacityInKb();
        }
        return size;
    }

    @Override
    public Long getAllocatedKb()
    {
        // Allocated size is not tracked, so the shared no-data marker is returned.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState()
    {
        return powerState;
    }

    @Override
    public Collection<String> getStorages()
    {
        // A set removes duplicates: three disks, two on container "A" and one with no container,
        // yield just {"A"}. The initial capacity is sized to the disk count.
        Set<String> storages = new HashSet<>(getVirtualDisks().size());
        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk item : virtualDisks)
        {
            if (item.getStorageContainer() != null)
            {
                storages.add(item.getStorageContainer().getName());
            }
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks()
    {
        // Same pattern for networks: NICs without a network are skipped and repeated network names
        // collapse into one entry.
        Set<String> networks = new HashSet<>(getVirtualNics().size());
        List<VirtualNic> virtualNics = getVirtualNics();
        for (VirtualNic item : virtualNics)
        {
            if (item.getNetwork() != null)
            {
                networks.add(item.getNetwork().getName());
            }
        }
        return networks;
    }

    @Override
    public String getSubType()
    {
        return null;
    }

    public Integer getCoreCount()
    {
        return coreCount;
    }

    public Long getMemorySize()
    {
        return memorySize;
    }

    @Override
    public DateTime getAdded()
    {
        return added;
    }

    @Override
    public DateTime getUpdated()
    {
        return updated;
    }

    public VirtualMachine setId(Long id)
    {
        this.id = id;
        return this;
    }

    public VirtualMachine setName(String name)
    {
        this.name = name;
        return this;
    }

    public VirtualMachine setPowerState(VmSummaryProvider.POWER_STATE powerState)
    {
        this.powerState = powerState;
        return this;
    }

    public VirtualMachine setCoreCount(Integer coreCount)
    {
        this.coreCount = coreCount;
        return this;
    }

    public VirtualMachine setMemorySize(Long memorySize)
    {
        this.memorySize = memorySize;
        return this;
    }

    public VirtualMachine setAdded(DateTime added)
    {
        this.added = added;
        return this;
    }

    @Override
    public VirtualMachine setUpdated(DateTime updated)
    {
        this.updated = updated;
        return this;
    }

    public VirtualMachine setHost(NutanixHost host)
    {
        this.host = host;
        return this;
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    public VirtualMachine setUuid(String uuid)
    {
        this.uuid = uuid;
        return this;
    }

    @Override
    public List<VirtualDisk> getVirtualDisks()
    {
        return virtualDisks;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes()
    {
        return null;
    }

    public VirtualMachine setVirtualDisks(List<VirtualDisk> virtualDisks)
    {
        this.virtualDisks = virtualDisks;
        return this;
    }

    @Override
    public List<VirtualNic> getVirtualNics()
    {
        return virtualNics;
    }

    public VirtualMachine setVirtualNics(List<VirtualNic> virtualNics)
    {
        this.virtualNics = virtualNics;
        return this;
    }

    public Boolean getSupported()
    {
        return supported;
    }

    public VirtualMachine setSupported(Boolean supported)
    {
        this.supported = supported;
        return this;
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem()
    {
        return cluster.getDiscoveryItem();
    }

    @Override
    public String getLastSavepointUuid()
    {
        // Savepoints are ordered by creation time, so the last element is the most recent; a null
        // or empty list yields null.
        return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size() - 1).getUuid() : null;
    }

    @Override
    public Savepoint getLastSavepoint()
    {
        // Same rule as getLastSavepointUuid, returning the savepoint itself.
        return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size() - 1) : null;
    }

    public VirtualMachine setIpAddresses(List<String> ipAddresses)
    {
        // A null or empty list clears the field, so getIpAddresses later returns an empty list;
        // otherwise ["a","b"] is stored as "a,b".
        if (ipAddresses != null && !ipAddresses.isEmpty())
        {
            this.ipAddress = String.join(",", ipAddresses);
        }
        else
        {
            this.ipAddress = null;
        }

        return this;
    }

    @Override
    public List<String> getIpAddresses()
    {
        // Splits the stored string back on commas, so "a,b" reads as ["a","b"]; the list from
        // Arrays.asList is fixed-size and cannot be added to.
        return ipAddress == null ? Collections.emptyList() : Arrays.asList(ipAddress.split(","));
    }

    /**
     * Gets first item of {@link VirtualMachine#getIpAddresses()}
     * @return null or first ip address
     */
    public String getPrimaryIpAddress()
    {
        final List<String> ipAddresses = getIpAddresses();
        if (!ipAddresses.isEmpty())
        {
            return ipAddresses.get(0);
        }
        return null;
    }

    public String getPrimaryMacAddress()
    {
        final List<VirtualNic> nics = getVirtualNics();
        // Requires a non-null NIC list; the first NIC in name order gives the MAC, and an empty
        // list gives null.
        if (!nics.isEmpty())
        {
            return nics.get(0).getMac();
        }
        return null;
    }

    @Override
    public OS_TYPE getOsType()
    {
        // NOT SUPPORTED BY NUTANIX
        return OS_TYPE.UNKNOWN;
    }

    @Override
    public boolean isWindowsPlatform()
    {
        // getOsType always reports UNKNOWN here, so this is always false.
        return getOsType().equals(OS_TYPE.WINDOWS);
    }

    @Override
    public REPLICATION_STATE getReplicationState()
    {
        // A missing state is mapped to UNKNOWN, so callers never see null.
        if (this.replicationState == null)
        {
            return REPLICATION_STATE.UNKNOWN;
        }

        return this.replicationState;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState)
    {
        this.replicationState = replicationState;
    }

    public OriginalInfo getOriginalInfo()
    {
        return originalInfo;
    }

    public VirtualMachine setOriginalInfo(OriginalInfo originalInfo)
    {
        this.originalInfo = originalInfo;
        return this;
    }

    public boolean hasSharedDisk()
    {
        // Returns true at the first shared disk; an empty list or no shared disk gives false. Each
        // disk's shared flag must be non-null because it is unboxed.
        boolean hasAllSharedDisk = false;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks)
        {
            hasAllSharedDisk = disk.getShared();
            if (hasAllSharedDisk)
            {
                return true;
            }
        }

        return hasAllSharedDisk;
    }

    public boolean hasAllSharedDisk()
    {
        // Stops at the first non-shared disk, leaving false; otherwise the last value, true, is
        // returned. An empty list gives false, not true, because the loop never runs and the
        // initial false stands.
        boolean hasAllSharedDisk = false;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks)
        {
            hasAllSharedDisk = disk.getShared();
            if (!hasAllSharedDisk)
            {
                break;
            }
        }

        return hasAllSharedDisk;
    }

    public boolean hasOnVolumeGroupDisk()
    {
        // Same any-match logic as hasSharedDisk, using the onVolumeGroup flag.
        boolean hasAllVolumeGroup = false;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks)
        {
            hasAllVolumeGroup = disk.getOnVolumeGroup();
            if (hasAllVolumeGroup)
            {
                return true;
            }
        }

        return hasAllVolumeGroup;
    }

    public boolean hasAllVolumeGroupDisk()
    {
        // Same all-match logic as hasAllSharedDisk, including false for an empty list.
        boolean hasAllVolumeGroup = false;

        List<VirtualDisk> virtualDisks = getVirtualDisks();
        for (VirtualDisk disk : virtualDisks)
        {
            hasAllVolumeGroup = disk.getOnVolumeGroup();
            if (!hasAllVolumeGroup)
            {
                break;
            }
        }

        return hasAllVolumeGroup;
    }

    public VirtualMachine setIsReplica(Boolean isReplica)
    {
        this.isReplica = isReplica;
        return this;
    }

    @Override
    public boolean isReplica()
    {
        // Unboxes the flag; the column is non-nullable, but isReplica must be set before this is
        // read on a new instance.
        return this.isReplica;
    }

    @Override
    public boolean isSourceItemCandidate(Savepoint savepoint)
    {
        // Matches a savepoint to this VM by comparing its hardware UUID with the VM UUID; a
        // savepoint without one is never a candidate. The savepoint itself must be non-null.
        return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getUuid());
    }

    @Override
    public boolean supportsCbt()
    {
        return true;
    }

    @Override
    public Boolean getCbtEnabled()
    {
        // Reports the constant support value, so CBT always reads as enabled.
        return supportsCbt();
    }

    @Override
    public String toString()
    {
        // Collections and lazy associations are omitted, so printing does not touch disks, NICs,
        // savepoints, host or cluster.
        return "VirtualMachine{\n" +
                "id=" + id + ",\n" +
                " name='" + name + "',\n" +
                " supported=" + supported + ",\n" +
                " uuid='" + uuid + "',\n" +
                " condition=" + condition + ",\n" +
                " powerState=" + powerState + ",\n" +
                " coreCount=" + coreCount + ",\n" +
                " memorySize=" + memorySize + ",\n" +
                " replicationState=" + replicationState + ",\n" +
                " ipAddress='" + ipAddress + '\'' +
                '}';
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck()
    {
        // Unsupported-version tracking checks only the cluster; there is no second item.
        return getCluster();
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck()
    {
        return null;
    }

    @Override
    public boolean isPoweredOn()
    {
        // Comparing from the constant side keeps a null power state from throwing; it simply reads
        // as not powered on.
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }
}
