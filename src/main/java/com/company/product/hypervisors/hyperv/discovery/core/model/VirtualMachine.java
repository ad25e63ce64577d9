/*
 * Persists one discovered Hyper-V virtual machine under its HypervHost. It owns its virtual disks,
 * NICs and savepoints through cascading one-to-many lists with orphan removal, and keeps its IP
 * addresses as an element collection. Discovery-facing values are derived on read: capacity sums
 * the disks, storages and networks are de-duplicated from disks and NICs, and OS type and
 * replication state map null to UNKNOWN. Accessibility combines the VM's own condition with its
 * host's. cloneInstance and updateItem both go through the private update, which copies scalar
 * discovered attributes and leaves identity, host and collections alone.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.DatetimeUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Hyper-V VM (Msvm_ComputerSystem) as last discovered. Its uuid is the VM GUID; configLocation
 * is the folder of its configuration on the host.
 */
@Entity(name = "HypervVirtualMachine")
@Table(name = "hyperv_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter(value = AccessLevel.PUBLIC)
@Setter(value = AccessLevel.PUBLIC)
@Accessors(chain = true)
@NoArgsConstructor()
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<HypervDiscoveryItem>, UnsupportedChildVersionTrackingAware, ProxyTransporterAware, CanAssignToTenant {

  /**
   * These name entity properties, and dotted paths through host such as host.discoveryItem, for
   * use in queries. They match the Java field names, not the capitalized database columns.
   */
  public static final String COLUMN_BIOS_SERIAL_NUMBER = "biosSerialNumber";
  public static final String COLUMN_BIOS_GUID = "biosGuid";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_UUID = "uuid";
  public static final String COLUMN_HOST = "host";
  public static final String COLUMN_DI = "host.discoveryItem";
  public static final String COLUMN_VIRTUAL_NICS = "virtualNics";
  public static final String COLUMN_LOCATION = "configLocation";
  public static final String COLUMN_CLUSTER = "host.cluster";

  /**
   * Lombok getters are suppressed here and on the other fields marked AccessLevel.NONE, because
   * hand-written interface overrides below supply them.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  @Getter(AccessLevel.NONE)
  private Long id;

  /**
   * Loaded lazily, so reading the returned host's own fields may go to the database. The join
   * column is non-null, so a VM must have a host before it is saved.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "HostId", nullable = false)
  @Getter(AccessLevel.NONE)
  private HypervHost host;

  @Basic
  @Column(name = "Name", nullable = false)
  @Getter(AccessLevel.NONE)
  private String name;

  @Basic
  @Column(name = "Supported", nullable = false)
  private Boolean supported;

  @Basic
  @Column(name = "Uuid", nullable = false)
  @Getter(AccessLevel.NONE)
  private String uuid;

  @Basic
  @Column(name = "ConfigLocation", nullable = true)
  private String configLocation;

  /**
   * Configuration version of the VM, e.g. "9.0"; resilient change tracking needs 6.2 or later.
   */
  @Basic
  @Column(name = "ConfigVersion", nullable = true)
  private String configVersion;

  /**
   * VM generation: 1 (BIOS) or 2 (UEFI).
   */
  @Basic
  @Column(name = "Generation", nullable = true)
  private Integer generation;

  @Basic
  @Column(name = "ReplicationState", nullable = true)
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private REPLICATION_STATE replicationState;

  /**
   * Where a failed-over replica came from, kept for failback.
   */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @JoinColumn(name = "OriginalInfoId", nullable = true)
  private OriginalInfo originalInfo;

  @Basic
  @Column(name = "Condition", nullable = false)
  private Hierarchical.CONDITION condition;

  @Basic
  @Column(name = "PowerState", nullable = true)
  private VmSummaryProvider.POWER_STATE powerState;

  @Basic
  @Column(name = "Size", nullable = false)
  private Long size;

  @Basic
  @Column(name = "CoreCount", nullable = false)
  private Integer coreCount;

  @Basic
  @Column(name = "MemorySize", nullable = false)
  private Long memorySize;

  @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @OrderBy(clause = "name")
  private List<VirtualDisk> virtualDisks;

  /**
   * Lazy like virtualDisks. getNetworks and getStorages iterate these lists, so the lists must be
   * non-null when those methods are called.
   */
  @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @OrderBy(clause = "name")
  @Getter(AccessLevel.NONE)
  private List<VirtualNic> virtualNics;

  /**
   * Savepoints point back to this VM through their own HypervVmSavepointId column. Orphan removal
   * deletes a savepoint row once it leaves this list.
   */
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "HypervVmSavepointId", nullable = true)
  @OrderBy(clause = "created ASC")
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private List<Savepoint> savepoints;

  /**
   * Lombok names this field's accessors getIpAddress and setIpAddress; the plural getIpAddresses
   * and setIpAddresses below are the interface-facing ones.
   */
  @ElementCollection
  @JoinTable(name = "hyperv_IpAddress", joinColumns = @JoinColumn(name = "HypervVirtualMachineId"))
  @Column(name = "IpAddress")
  private List<String> ipAddress;

  /**
   * Kept as the raw OS string; getOsType maps it to an OS_TYPE.
   */
  @Basic
  @Column(name = "OsType", nullable = true)
  @Getter(AccessLevel.NONE)
  private String osType;

  /**
   * Vid of this VM in the master tenant, for a VM of an assigned host; null otherwise.
   */
  @Basic
  @Column(name = "MasterTenantVid")
  private String masterTenantVid;

  @Basic
  @Column(name = "Clustered", nullable = false)
  private Boolean clustered;

  @Basic
  @Column(name = "IsReplica", nullable = false)
  private Boolean isReplica;

  //VM added
  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;

  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;



  @Override
  public boolean isAccessible() {
    // Accessible only if this VM's condition is normal and its host is accessible too. A null
    // condition or a missing host throws NullPointerException.
    return this.getCondition().isNormal() && this.getParent().isAccessible();
  }

  @Override
  public CommonConstants.HvType getHvType() {
    return CommonConstants.HvType.HYPERV;
  }

  @Override
  public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
    // The unit key joins the name's hashCode and the uuid with "_", so renaming the VM yields a
    // different key; name must be non-null.
    return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.HYPERV, HypervConstants.TYPE.HYPERV_VM.name(), name.hashCode() + "_" + this.getUuid(), this.getName(), InventoryTypeService.toVid(this)));
  }

  @Override
  public String getPluginIdentifier() {
    return getUuid();
  }

  @Override
  public HypervHost getHost() {
    return this.host;
  }

  @Override
  public Hierarchical getParent() {
    return this.host;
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
  public Long getId() {
    return this.id;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Long getCapacityKb() {
    // Sums each disk's capacity in KB. No disks gives 0, and disks of 1024 and 2048 KB give 3072.
    long size = 0L;
    List<VirtualDisk> virtualDisks = getVirtualDisks();
    for (VirtualDisk item : virtualDisks) {
      size += item.getCapacityInKb();
    }

    return size;
  }

  @Override
  public Long getAllocatedKb() {
    // Allocated size is not tracked here; the NO_DATA constant is returned every time.
    return (long) CommonConstants.NO_DATA;
  }

  @Override
  public VmSummaryProvider.POWER_STATE getPowerState() {
    return this.powerState;
  }

  @Override
  public Collection<String> getStorages() {
    // A disk is stored in the folder of its file, e.g. "C:\\VMs\\vm1\\disk.vhdx" in "C:\\VMs\\vm1".
    Set<String> storages = new HashSet<>(getVirtualDisks().size());
    for (VirtualDisk item : getVirtualDisks()) {
      String fileName = item.getFileName();
      if (fileName != null) {
        // Takes whichever separator occurs last, so paths with backslashes, forward slashes or a
        // mix all resolve to their folder.
        int sep = Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/'));
        // A name with no separator, or whose only separator is at index 0, is kept whole. Two
        // disks in the same folder add one entry, because the set drops duplicates.
        storages.add(sep > 0 ? fileName.substring(0, sep) : fileName);
      }
    }
    return storages;
  }

  @Override
  public Collection<String> getNetworks() {
    // NICs with no network are skipped, and NICs whose networks share a name contribute one entry.
    Set<String> networks = new HashSet<>(getVirtualNics().size());
    List<VirtualNic> virtualNics = getVirtualNics();
    for (VirtualNic item : virtualNics) {
      if (item.getNetwork() != null) {
        networks.add(item.getNetwork().getName());
      }
    }
    return networks;
  }

  @Override
  public String getSubType() {
    // Hyper-V has no VM templates.
    return null;
  }

  @Override
  public boolean isVmTemplate() {
    return false;
  }

  @Override
  public DateTime getAdded() {
    return added;
  }

  @Override
  public DateTime getUpdated() {
    return updated;
  }

  @Override
  public VirtualMachine setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public List<VirtualDisk> getVirtualDisks() {
    return virtualDisks;
  }

  @Override
  public List<? extends Volume> getVirtualVolumes() {
    // No volume list is kept for these VMs; callers get null, not an empty list.
    return null;
  }

  public VirtualMachine setVirtualDisks(List<VirtualDisk> virtualDisks) {
    this.virtualDisks = virtualDisks;
    return this;
  }

  @Override
  public List<VirtualNic> getVirtualNics() {
    return virtualNics;
  }

  @Override
  public HypervDiscoveryItem getDiscoveryItem() {
    // Goes through the lazy host, so it needs one; on a clone not yet attached to a host it throws
    // NullPointerException.
    return host.getDiscoveryItem();
  }

  @Override
  public List<String> getIpAddresses() {
    // A null list comes back as an empty immutable list. A non-null list is returned directly, so
    // changes to it reach the persisted collection.
    return ipAddress == null ? Collections.emptyList() : ipAddress;
  }

  public void setIpAddresses(List<String> ipAddresses) {
    this.ipAddress = ipAddresses;
  }

  @Override
  public OS_TYPE getOsType() {
    // No OS string at all yields UNKNOWN.
    if (this.osType == null) {
      return OS_TYPE.UNKNOWN;
    }

    // Any non-null string that HypervUtils does not recognize as Windows maps to LINUX, so LINUX
    // also covers unrecognized systems.
    return HypervUtils.isWindowsPlatform(this.osType) ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
  }

  @Override
  public boolean isWindowsPlatform() {
    return this.getOsType().equals(OS_TYPE.WINDOWS);
  }

  @Override
  public REPLICATION_STATE getReplicationState() {
    // A stored null maps to UNKNOWN, so callers never see null.
    return replicationState == null ? REPLICATION_STATE.UNKNOWN : replicationState;
  }

  @Override
  public void setReplicationState(REPLICATION_STATE replicationState) {
    this.replicationState = replicationState;
  }

  @Override
  public boolean isReplica() {
    // Unboxes the Boolean field, so a null isReplica throws NullPointerException; the column is
    // non-null.
    return isReplica;
  }

  @Override
  public Boolean getCbtEnabled() {
    // Derived from the configuration version on every call and never stored.
    return supportsCbt();
  }

  /**
   * Resilient change tracking needs configuration version 6.2 or later (Windows Server 2016).
   */
  @Override
  public boolean supportsCbt() {
    return HypervUtils.isRctSupported(configVersion);
  }

  @Override
  public boolean isPoweredOn() {
    return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
  }

  /**
   * Hand-written to return this VM, so update can chain it with the Lombok setters.
   */
  public VirtualMachine setIsReplica(Boolean isReplica) {
    this.isReplica = isReplica;
    return this;
  }

  @Override
  public String toString() {
    // Reads only scalar fields, so it never triggers loading of the lazy host or collections.
    return "VirtualMachine{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", uuid='" + uuid + '\'' +
            ", configLocation='" + configLocation + '\'' +
            '}';
  }

  @Override
  public UnsupportedVersionTrackingAware getFirstItemCheck() {
    // The host's cluster is checked first and the host second; both reads go through the lazy
    // host.
    return this.getHost().getCluster();
  }

  @Override
  public UnsupportedVersionTrackingAware getSecondItemCheck() {
    return this.getHost();
  }

  @Override
  public List<Savepoint> getSavepoints() {
    return savepoints;
  }

  public void setSavepoints(List<Savepoint> savepoints) {
    this.savepoints = savepoints;
  }

  @Override
  public String getLastSavepointUuid() {
    // Savepoints are ordered by created ascending, so the last element is the newest. A null or
    // empty list gives null.
    return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1).getUuid();
  }

  @Override
  public Savepoint getLastSavepoint() {
    return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
  }

  @Override
  public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
    // Delegates to HypervUtils, passing the resolver and this VM.
    return HypervUtils.getProxyTransporterFromVm(gr,this);
  }

  /**
   * A copy for another tenant with the discovered attributes; it gets no id and no host, so the
   * caller attaches it before persisting. Disks, NICs and savepoints are not copied.
   */
  @Override
  public Identifiable cloneInstance(String masterTenantVid) {
    // Stores the given masterTenantVid and a fresh added time before update copies the discovered
    // attributes.
    VirtualMachine vm = new VirtualMachine()
            .setMasterTenantVid(masterTenantVid)
            .setAdded(DatetimeUtils.getCurrentDatetime());
    vm.update(this);
    return vm;
  }

  @Override
  public Identifiable updateItem(Identifiable newItem) {
    // Throws ClassCastException if newItem is not a Hyper-V VirtualMachine; otherwise updates this
    // VM in place and returns it.
    update((VirtualMachine) newItem);
    return this;
  }

  /**
   * Copies discovered attributes only; id, host, added and masterTenantVid stay.
   */
  private void update(VirtualMachine vm) {
    // Each call stamps updated with the current time. IP addresses and originalInfo are not
    // copied.
    this.setName(vm.getName())
        .setUuid(vm.getUuid())
        .setSupported(vm.getSupported())
        .setPowerState(vm.getPowerState())
        .setSize(vm.getSize())
        .setCoreCount(vm.getCoreCount())
        .setMemorySize(vm.getMemorySize())
        .setConfigLocation(vm.getConfigLocation())
        .setConfigVersion(vm.getConfigVersion())
        .setGeneration(vm.getGeneration())
        .setClustered(vm.getClustered())
        .setIsReplica(vm.isReplica())
        .setUpdated(DatetimeUtils.getCurrentDatetime());
    // Copies the raw field rather than calling getOsType, which returns an enum and not the
    // string.
    this.osType = vm.osType;
    // Reads the field directly, so a null stays null instead of becoming UNKNOWN through
    // getReplicationState.
    this.replicationState = vm.replicationState;
    setCondition(vm.getCondition());
  }
}
