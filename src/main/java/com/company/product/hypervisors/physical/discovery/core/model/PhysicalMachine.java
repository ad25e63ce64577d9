/*
 * Persists one discovered Windows or Linux physical machine, with its OS, BIOS and memory details,
 * and owns its hardware inventory: CPUs, NICs, disks, volumes, video adapters and a separate IP
 * address table. It presents that data through the VirtualMachine contract by deriving capacity,
 * core count, networks, OS type and licensing identifiers from the fields and child lists.
 * Features only a hypervisor guest has return null, false or an empty list, and replication
 * throws. cloneInstance and updateItem both go through the private update method, which copies
 * scalar attributes from another instance and stamps the update time.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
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
 * Field access means Hibernate reads and writes the fields directly, so defaults applied in
 * getters, such as the empty list from getIpAddress, never reach the database.
 */
@Entity(name = "PhysicalMachine")
@Table(name = "physical_Machines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalMachine
    implements VirtualMachine,
        CanAssignToTenant,
        UnsupportedChildVersionTrackingAware,
        UnsupportedVersionTrackingAware,
        DiscoveryItemAware<PhysicalDiscoveryItem>,
        ProxyTransporterAware {

  public static final String COLUMN_BIOS_GUID = "biosGuid";
  public static final String COLUMN_HOST_NAME = "hostName";
  public static final String COLUMN_HOSTNAME_OR_IP = "hostnameOrIp";
  public static final String COLUMN_DI = "discoveryItem";

  public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

  private static final String BOCHS = "BOCHS";

  public static final String COLUMN_TYPE = "type";

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   * Optional at the schema level, but getParent returns it and isAccessible dereferences it, so it
   * must be set before isAccessible is called.
   */
  @OneToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "DiscoveryItemId", nullable = true)
  private PhysicalDiscoveryItem discoveryItem;

  /**
   * Required column; getSubType and getOsType dereference it, and getOsType maps every value other
   * than WINDOWS to LINUX.
   */
  @Basic
  @Column(name = "Type", nullable = false)
  private PhysicalMachine.TYPE type;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  @Basic
  @Column(name = "HostnameOrIp", nullable = false)
  private String hostnameOrIp;

  @Basic
  @Column(name = "HostName", nullable = true)
  private String hostName;

  @Basic
  @Column(name = "OsName", nullable = true)
  private String osName;

  @Basic
  @Column(name = "OsVersion", nullable = true)
  private String osVersion;

  @Basic
  @Column(name = "OsDisplayVersion", nullable = true)
  private String osDisplayVersion;

  /**
   * The BIOS GUID serves as the UUID, the plugin identifier, the first-choice licensing identifier
   * and the key matched against a savepoint's hardware UUID.
   */
  @Basic
  @Column(name = "BiosGuid", nullable = true)
  private String biosGuid;

  @Basic
  @Column(name = "BiosType", nullable = true)
  private PhysicalMachine.BIOS_TYPE biosType;

  @Basic
  @Column(name = "MemorySize", nullable = true)
  private Long memorySize;

  @Basic
  @Column(name = "MemoryType", nullable = true)
  private String memoryType;

  /**
   * Must be non-null, because isAccessible calls isNormal on it.
   */
  @Basic
  @Column(name = "Condition", nullable = false)
  private Hierarchical.CONDITION condition;

  @ManyToOne
  @JoinColumn(name = "PhysicalMachineGroupId", nullable = false)
  private PhysicalMachineGroup physicalMachineGroup;

  /**
   * Each child list is owned through the child's physicalMachine field; cascade ALL with
   * orphanRemoval means a child removed from the list is deleted with the next flush.
   */
  @OneToMany(
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY,
      mappedBy = "physicalMachine")
  @OrderBy(clause = "id ASC")
  private List<Cpu> cpus;

  /**
   * NIC names also serve as the network names returned by getNetworks.
   */
  @OneToMany(
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY,
      mappedBy = "physicalMachine")
  @OrderBy(clause = "name ASC")
  private List<Nic> nics;

  @OneToMany(
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY,
      mappedBy = "physicalMachine")
  @OrderBy(clause = "name ASC")
  private List<Disk> disks;

  @OneToMany(
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY,
      mappedBy = "physicalMachine")
  @OrderBy(clause = "name ASC")
  private List<Volume> volumes;

  @OneToMany(
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY,
      mappedBy = "physicalMachine")
  @OrderBy(clause = "name ASC")
  private List<VideoAdapter> videoAdapters;

  /**
   * Stored as a long of epoch milliseconds through the custom Hibernate type, as is updated below.
   */
  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;

  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;

  /**
   * Stored independently of getCoreCountOfCpus; update copies this value and does not recompute it
   * from the CPU list.
   */
  @Basic
  @Column(name = "CoreCount", nullable = false)
  private Integer coreCount;

  @Basic
  @Column(name = "Size", nullable = false)
  private Long size;

  /**
   * Kept in its own table keyed by PhysicalMachineId; getIpAddresses does not read this list.
   */
  @ElementCollection
  @CollectionTable(name = "physical_IpAddress",
      joinColumns = @JoinColumn(name = "PhysicalMachineId"))
  @Column(name = "IpAddress")
  private List<String> ipAddress;

  /**
   * Set by cloneInstance for the target tenant and used as the second-choice licensing identifier.
   */
  @Basic
  @Column(name = "MasterTenantVid")
  private String masterTenantVid;

  @Override
  public Long getId() {
    return id;
  }

  public PhysicalMachine setId(Long id) {
    this.id = id;
    return this;
  }

  public PhysicalMachine.TYPE getType() {
    return type;
  }

  public PhysicalMachine setType(PhysicalMachine.TYPE type) {
    this.type = type;
    return this;
  }

  @Override
  public String getName() {
    return name;
  }

  public PhysicalMachine setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public PhysicalDiscoveryItem getDiscoveryItem() {
    return discoveryItem;
  }

  public PhysicalMachine setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
    this.discoveryItem = discoveryItem;
    return this;
  }

  public String getHostnameOrIp() {
    return hostnameOrIp;
  }

  public PhysicalMachine setHostnameOrIp(String hostnameOrIp) {
    this.hostnameOrIp = hostnameOrIp;
    return this;
  }

  public PhysicalMachineGroup getPhysicalMachineGroup() {
    return physicalMachineGroup;
  }

  public PhysicalMachine setPhysicalMachineGroup(PhysicalMachineGroup physicalMachineGroup) {
    this.physicalMachineGroup = physicalMachineGroup;
    return this;
  }

  public String getHostName() {
    return hostName;
  }

  public PhysicalMachine setHostName(String hostName) {
    this.hostName = hostName;
    return this;
  }

  public String getOsName() {
    return osName;
  }

  public PhysicalMachine setOsName(String osName) {
    this.osName = osName;
    return this;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public PhysicalMachine setOsVersion(String osVersion) {
    this.osVersion = osVersion;
    return this;
  }

  public String getOsDisplayVersion() {
    return osDisplayVersion;
  }

  public PhysicalMachine setOsDisplayVersion(String osDisplayVersion) {
    this.osDisplayVersion = osDisplayVersion;
    return this;
  }

  public String getBiosGuid() {
    return biosGuid;
  }

  public PhysicalMachine setBiosGuid(String biosGuid) {
    this.biosGuid = biosGuid;
    return this;
  }

  public Long getMemorySize() {
    return memorySize;
  }

  public PhysicalMachine setMemorySize(Long memorySize) {
    this.memorySize = memorySize;
    return this;
  }

  public List<Cpu> getCpus() {
    return cpus;
  }

  public PhysicalMachine setCpus(List<Cpu> cpus) {
    this.cpus = cpus;
    return this;
  }

  public List<String> getIpAddress() {
    // A null list comes back as an immutable empty list, so callers must not add to the result.
    return ipAddress == null ? Collections.emptyList() : ipAddress;
  }

  public PhysicalMachine setIpAddress(List<String> ipAddress) {
    this.ipAddress = ipAddress;
    return this;
  }

  public List<Volume> getVolumes() {
    return volumes;
  }

  public PhysicalMachine setVolumes(List<Volume> volumes) {
    this.volumes = volumes;
    return this;
  }

  public List<VideoAdapter> getVideoAdapters() {
    return videoAdapters;
  }

  public PhysicalMachine setVideoAdapters(List<VideoAdapter> videoAdapters) {
    this.videoAdapters = videoAdapters;
    return this;
  }

  public PhysicalMachine.BIOS_TYPE getBiosType() {
    return biosType;
  }

  public PhysicalMachine setBiosType(PhysicalMachine.BIOS_TYPE biosType) {
    this.biosType = biosType;
    return this;
  }

  /**
   * Sums each disk's capacity, and no disk list gives 0; for example disks of 1048576 KB and
   * 2097152 KB give 3145728 KB.
   */
  @Override
  public Long getCapacityKb() {
    long sizeInKb = 0;
    if (disks != null) {
      for (Disk disk : disks) {
        sizeInKb += disk.getCapacityInKb();
      }
    }
    return sizeInKb;
  }

  @Override
  public Long getAllocatedKb() {
    // Allocation is not tracked for physical machines, so the NO_DATA marker is returned as a
    // long.
    return (long) CommonConstants.NO_DATA;
  }

  /**
   * Sums cores over the CPU list, for example CPUs with 4 and 8 cores give 12; this can differ
   * from the stored coreCount field.
   */
  public Integer getCoreCountOfCpus() {
    Integer coreCount = 0;
    if (cpus != null) {
      for (Cpu cpu : cpus) {
        coreCount += cpu.getCoreCount();
      }
    }
    return coreCount;
  }

  public List<String> getIpAddressOfNics() {
    List<String> ipAddressList = new ArrayList<>();
    if (nics != null) {
      for (Nic nic : nics) {
        if (!ipAddressList.contains(nic.getIp())) {
          ipAddressList.add(nic.getIp());
        }
      }
    }
    return ipAddressList;
  }

  @Override
  public VmSummaryProvider.POWER_STATE getPowerState() {
    // Power state is not known, so isPoweredOn is always false.
    return null;
  }

  @Override
  public Collection<String> getStorages() {
    return null;
  }

  @Override
  public Collection<String> getNetworks() {
    // Returns null, not an empty set, when there is no NIC list; otherwise it returns the distinct
    // NIC names in no fixed order.
    if (getNics() == null) {
      return null;
    }
    Set<String> networks = new HashSet<>(getNics().size());
    for (Nic nic : getNics()) {
      networks.add(nic.getName());
    }
    return networks;
  }

  @Override
  public String getSubType() {
    // Yields "LINUX" or "WINDOWS"; it throws if type is unset.
    return type.name();
  }

  public List<Nic> getNics() {
    return nics;
  }

  public PhysicalMachine setNics(List<Nic> nics) {
    this.nics = nics;
    return this;
  }

  public List<Disk> getDisks() {
    return disks;
  }

  public PhysicalMachine setDisks(List<Disk> disks) {
    this.disks = disks;
    return this;
  }

  @Override
  public DateTime getAdded() {
    return added;
  }

  public PhysicalMachine setAdded(DateTime added) {
    this.added = added;
    return this;
  }

  @Override
  public DateTime getUpdated() {
    return updated;
  }

  @Override
  public PhysicalMachine setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  public Integer getCoreCount() {
    return coreCount;
  }

  public PhysicalMachine setCoreCount(Integer coreCount) {
    this.coreCount = coreCount;
    return this;
  }

  public Long getSize() {
    return size;
  }

  public PhysicalMachine setSize(Long size) {
    this.size = size;
    return this;
  }

  public String getMemoryType() {
    return memoryType;
  }

  public PhysicalMachine setMemoryType(String memoryType) {
    this.memoryType = memoryType;
    return this;
  }

  /**
   * Any machine whose OS name PhysicalUtils does not class as a workstation counts as a server.
   */
  public boolean isPhysicalServer() {
    return !isPhysicalWorkstation();
  }

  public boolean isPhysicalWorkstation() {
    return PhysicalUtils.isPhysicalWorkstation(getOsName());
  }

  @Override
  public Hierarchical getParent() {
    return discoveryItem;
  }

  @Override
  public boolean isAccessible() {
    // Accessible only when this machine's condition is normal and its discovery item is itself
    // accessible.
    return getCondition().isNormal() && discoveryItem.isAccessible();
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
  public VirtualHost getHost() {
    return null;
  }

  @Override
  public Savepoint getLastSavepoint() {
    return null;
  }

  @Override
  public List<? extends VmVirtualDisk> getVirtualDisks() {
    return disks;
  }

  @Override
  public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
    return volumes;
  }

  @Override
  public List<? extends VmVirtualNic> getVirtualNics() {
    // NICs are kept as Nic rows and are not exposed as virtual NICs.
    return Collections.emptyList();
  }

  @Override
  public REPLICATION_STATE getReplicationState() {
    // Replication does not apply to physical machines, so both the getter and the setter throw.
    throw new FeatureNotSupportedException();
  }

  @Override
  public void setReplicationState(REPLICATION_STATE replicationState) {
    throw new FeatureNotSupportedException();
  }

  @Override
  public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
    // The licence category follows the same server or workstation split as isPhysicalServer.
    PhysicalConstants.PM_TYPE physicalType =
        isPhysicalServer() ? PhysicalConstants.PM_TYPE.PM_SERVER
            : PhysicalConstants.PM_TYPE.PM_WORKSTATION;
    final String licensingIdentifier;
    // The first non-blank of biosGuid, then masterTenantVid, then the inventory vid is used; for
    // example a blank biosGuid and a masterTenantVid of "abc" give "abc". Blank means empty after
    // trimming, but the untrimmed value is passed on.
    if (biosGuid != null && !biosGuid.trim().isEmpty()) {
      licensingIdentifier = biosGuid;
    } else if (masterTenantVid != null && !masterTenantVid.trim().isEmpty()) {
      licensingIdentifier = masterTenantVid;
    } else {
      licensingIdentifier = InventoryTypeService.toVid(this);
    }
    // Always one identifier; its last argument is the inventory vid, whichever licensing
    // identifier was chosen above.
    return CollectionUtils.set(
        new LicensedUnitIdentifier(
            CommonConstants.HvType.PHYSICAL,
            physicalType.name(),
            licensingIdentifier,
            getName(),
            InventoryTypeService.toVid(this))
    );
  }

  @Override
  public String getUuid() {
    return biosGuid;
  }

  @Override
  public String getLastSavepointUuid() {
    return null;
  }

  @Override
  public CommonConstants.HvType getHvType() {
    return CommonConstants.HvType.PHYSICAL;
  }

  @Override
  public List<Savepoint> getSavepoints() {
    return null;
  }

  @Override
  public String getPluginIdentifier() {
    return getBiosGuid();
  }

  @Override
  public List<String> getIpAddresses() {
    // Only hostnameOrIp is reported, not the ipAddress list or the NIC addresses.
    return getHostNameOrIps();
  }

  public List<String> getHostNameOrIps() {
    return CollectionUtils.arl(hostnameOrIp);
  }

  @Override
  public OS_TYPE getOsType() {
    // Compares on getType(), so a null type throws here.
    return getType().equals(TYPE.WINDOWS) ? VirtualMachine.OS_TYPE.WINDOWS :
        VirtualMachine.OS_TYPE.LINUX;
  }

  @Override
  public boolean isWindowsPlatform() {
    return getOsType().equals(OS_TYPE.WINDOWS);
  }

  @Override
  public boolean isReplica() {
    return false;
  }

  @Override
  public boolean isSourceItemCandidate(Savepoint savepoint) {
    // A null hardware UUID on the savepoint never matches, and neither does a null biosGuid,
    // because equals(null) is false.
    return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getBiosGuid());
  }

  /**
   * Returns on the first cluster disk found; no disk list counts as none.
   */
  public boolean hasClusterDisk() {
    if (disks != null) {
      for (Disk disk : disks) {
        if (disk.isClusterDisk()) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // Only scalar fields are printed, so logging this object never touches the lazy child
    // collections.
    return "PhysicalMachine{"
        + "type='"
        + type
        + '\''
        + ", name='"
        + name
        + '\''
        + ", masterTenantVid='"
        + masterTenantVid
        + '\''
        + ", hostnameOrIp='"
        + hostnameOrIp
        + '\''
        + ", hostName='"
        + hostName
        + '\''
        + ", osName='"
        + osName
        + '\''
        + ", osVersion='"
        + osVersion
        + '\''
        + ", osDisplayVersion='"
        + osDisplayVersion
        + '\''
        + ", biosType='"
        + biosType
        + '\''
        + ", biosGuid='"
        + biosGuid
        + '\''
        + ", memorySize='"
        + memorySize
        + '\''
        + ", memoryType='"
        + memoryType
        + '\''
        + '}';
  }

  @Override
  public String getMasterTenantVid() {
    return masterTenantVid;
  }

  public PhysicalMachine setMasterTenantVid(String masterTenantVid) {
    this.masterTenantVid = masterTenantVid;
    return this;
  }

  @Override
  public Identifiable cloneInstance(String masterTenantVid) {
    // The copy gets the given tenant vid and a fresh added time; update then copies the scalar
    // attributes. Id, discovery item, group, child lists and IP addresses are left unset.
    PhysicalMachine m =
        new PhysicalMachine()
            .setMasterTenantVid(masterTenantVid)
            .setAdded(DatetimeUtils.getCurrentDatetime());
    m.update(this);
    return m;
  }

  @Override
  public Identifiable updateItem(Identifiable newItem) {
    // The argument must be a PhysicalMachine; any other type throws ClassCastException.
    update((PhysicalMachine) newItem);
    return this;
  }

  /**
   * WARNING: this method updates attributes of this instance with the values of 'physicalMachine'
   * arg. It is important to be very careful when adding new attributes and make sure the update is
   * performed correctly.
   */
  private void update(PhysicalMachine physicalMachine) {
    // Not copied: id, discoveryItem, physicalMachineGroup, the child lists, ipAddress, added and
    // masterTenantVid. The updated time is set to now, not taken from the argument.
    this
        .setBiosGuid(physicalMachine.getBiosGuid())
        .setBiosType(physicalMachine.getBiosType())
        .setCoreCount(physicalMachine.getCoreCount())
        .setHostName(physicalMachine.getHostName())
        .setHostnameOrIp(physicalMachine.getHostnameOrIp())
        .setMemorySize(physicalMachine.getMemorySize())
        .setMemoryType(physicalMachine.getMemoryType())
        .setName(physicalMachine.getName())
        .setOsName(physicalMachine.getOsName())
        .setOsVersion(physicalMachine.getOsVersion())
        .setOsDisplayVersion(physicalMachine.getOsDisplayVersion())
        .setSize(physicalMachine.getSize())
        .setType(physicalMachine.getType())
        .setUpdated(DatetimeUtils.getCurrentDatetime());
    // Kept out of the chain because setCondition returns void.
    this.setCondition(physicalMachine.getCondition());
  }

  @Override
  public boolean isUnsupported() {
    // Unsupported when PhysicalUtils finds the OS version above the highest one supported for that
    // OS name.
    return PhysicalUtils.isAboveMaximumSupportedOsVersion(getOsName(), getOsVersion());
  }

  @Override
  public String getTrackingKey() {
    // Unsupported-version tracking is keyed on the OS version string.
    return getOsVersion();
  }

  @Override
  public boolean hasChildItem() {
    // There are no child items, so the machine checks only itself and the second check is null.
    return false;
  }

  @Override
  public UnsupportedVersionTrackingAware getFirstItemCheck() {
    return this;
  }

  @Override
  public UnsupportedVersionTrackingAware getSecondItemCheck() {
    return null;
  }

  @Override
  public Boolean getCbtEnabled() {
    return false;
  }

  @Override
  public boolean supportsCbt() {
    return false;
  }

  @Override
  public TransporterHost getProxyTransporterFromVm(
      GenericResolver gr) throws Exception {
    // Proxy transporter lookup is delegated to PhysicalUtils, with this machine passed along.
    return PhysicalUtils.getProxyTransporterFromVm(gr, this);
  }

  @Override
  public boolean isPoweredOn() {
    // Placing the constant first avoids a NullPointerException on the null power state.
    return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
  }

  public enum TYPE {
    LINUX,
    WINDOWS
  }

  public enum BIOS_TYPE {
    BIOS,
    UEFI
  }
}
