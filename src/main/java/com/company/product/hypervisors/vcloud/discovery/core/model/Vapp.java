/*
 * Persists one vCloud vApp as a row of vcloud_Vapps, mapped field by field and kept in Hibernate's
 * read-write second-level cache. Each vApp hangs under a VirtualDatacenter, which is both its
 * hierarchy parent and its route to a VirtualCenter, and is tied to the VcloudDiscoveryItem that
 * found it. It owns its VappNetwork rows, VappStorage rows and Savepoint history, so persisting or
 * deleting a Vapp cascades to them. Setters return this, so discovery code can chain them while
 * filling a new or refreshed record.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.savepoint.core.model.Savepoint;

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
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vcloud_Vapps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Vapp implements Identifiable, Hierarchical, SourceItem, HasSavepoints, VmSummaryProvider, VirtualCenterAware, DiscoveryItemAware<VcloudDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * These flags are non-nullable columns held in Boolean wrappers, but their getters return
     * primitive boolean. Reading a flag on a Vapp whose setter was never called therefore throws
     * NullPointerException.
     */
    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsBusy", nullable = false)
    private Boolean isBusy;

    @Basic
    @Column(name = "IsAutoNature", nullable = false)
    private Boolean isAutoNature;

    @Basic
    @Column(name = "IsDeployed", nullable = false)
    private Boolean isDeployed;

    @Basic
    @Column(name = "IsExpired", nullable = false)
    private Boolean isExpired;

    @Basic
    @Column(name = "IsInMaintenanceMode", nullable = false)
    private Boolean isInMaintenanceMode;

    @Basic
    @Column(name = "IsVdcEnabled", nullable = false)
    private Boolean isVdcEnabled;

    @Basic
    @Column(name = "OwnerName", nullable = false)
    private String ownerName;

    /**
     * Loaded lazily, so following vdc, as getParent, isAccessible and getVirtualCenter do, may
     * query the database. If the VDC has not been loaded yet, that needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VdcId", nullable = false)
    private VirtualDatacenter vdc;

    /**
     * Lazy and required; getDiscoveryItem returns it without loading anything itself.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Status", nullable = false)
    private String status;

    @Basic
    @Column(name = "LowestHardwareVersionInVApp", nullable = false)
    private Integer lowestHardwareVersionInVApp;

    @Basic
    @Column(name = "PvdcHighestSupportedHardwareVersion", nullable = false)
    private Integer pvdcHighestSupportedHardwareVersion;

    @Basic
    @Column(name = "HonorBootOrder", nullable = false)
    private Boolean honorBootOrder;

    /**
     * Both lease lengths are whole seconds. storageLeaseExpiration below is kept as a raw string
     * and is never parsed here.
     */
    @Basic
    @Column(name = "DeploymentLeaseInSeconds", nullable = false)
    private Long deploymentLeaseInSeconds;

    @Basic
    @Column(name = "StorageLeaseInSeconds", nullable = false)
    private Long storageLeaseInSeconds;

    @Basic
    @Column(name = "StorageLeaseExpiration", nullable = true)
    private String storageLeaseExpiration;

    @Basic
    @Column(name = "MemoryAllocationMB", nullable = false)
    private Long memoryAllocationMB;

    /**
     * mappedBy makes VappNetwork.usedInVapp the owning side. A network added to this list is
     * stored against this Vapp only if its usedInVapp is also set, and one removed from the list
     * is deleted by orphanRemoval. Rows load sorted by name.
     */
    @OneToMany(mappedBy = "usedInVapp", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VappNetwork> vappNetworks = new ArrayList<>();

    /**
     * Same ownership rules as vappNetworks, through VappStorage.usedInVapp. That column is
     * non-nullable, so a storage row cannot be saved without a Vapp.
     */
    @OneToMany(mappedBy = "usedInVapp", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VappStorage> vappStorages = new ArrayList<>();

    /**
     * Unidirectional, so the VcloudVappSavepointId foreign key lives in the savepoint table. The
     * field has no initializer and stays null until it is set or loaded, which is why the
     * last-savepoint getters test for null. It loads oldest first by created.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VcloudVappSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "PowerState", nullable = true)
    private POWER_STATE powerState;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public void setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
    }

    /**
     * Returns null for both a null list and an empty list; otherwise it takes the final element.
     * That element is the newest only while the list keeps the created-ascending order applied on
     * load. For savepoints created at t1 < t2 < t3, it returns the uuid of the t3 one.
     */
    @Override
    public String getLastSavepointUuid() {
        return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1).getUuid();
    }

    /**
     * Makes the same null, empty and last-element choice as getLastSavepointUuid, but returns the
     * Savepoint itself.
     */
    @Override
    public Savepoint getLastSavepoint() {
        return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public Long getId() {
        return id;
    }

    public Vapp setUuid(String uuid) {
        this.uuid = uuid;

        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Vapp setName(String name) {
        this.name = name;

        return this;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public Vapp setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;

        return this;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public Vapp setIsBusy(boolean isBusy) {
        this.isBusy = isBusy;

        return this;
    }

    public boolean isAutoNature() {
        return isAutoNature;
    }

    public Vapp setIsAutoNature(boolean isAutoNature) {
        this.isAutoNature = isAutoNature;

        return this;
    }

    public boolean isDeployed() {
        return isDeployed;
    }

    public Vapp setIsDeployed(boolean isDeployed) {
        this.isDeployed = isDeployed;

        return this;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public Vapp setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;

        return this;
    }

    public boolean isInMaintenanceMode() {
        return isInMaintenanceMode;
    }

    public Vapp setIsInMaintenanceMode(boolean isInMaintenanceMode) {
        this.isInMaintenanceMode = isInMaintenanceMode;

        return this;
    }

    public boolean isVdcEnabled() {
        return isVdcEnabled;
    }

    public Vapp setIsVdcEnabled(boolean isVdcEnabled) {
        this.isVdcEnabled = isVdcEnabled;

        return this;
    }

    public boolean isHonorBootOrder() {
        return honorBootOrder;
    }

    public Vapp setHonorBootOrder(boolean honorBootOrder) {
        this.honorBootOrder = honorBootOrder;

        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Vapp setOwnerName(String ownerName) {
        this.ownerName = ownerName;

        return this;
    }

    public String getStatus() {
        return status;
    }

    public Vapp setStatus(String status) {
        this.status = status;

        return this;
    }

    public Integer getLowestHardwareVersionInVApp() {
        return lowestHardwareVersionInVApp;
    }

    public Vapp setLowestHardwareVersionInVApp(Integer lowestHardwareVersionInVApp) {
        this.lowestHardwareVersionInVApp = lowestHardwareVersionInVApp;

        return this;
    }

    public Integer getPvdcHighestSupportedHardwareVersion() {
        return pvdcHighestSupportedHardwareVersion;
    }

    public Vapp setPvdcHighestSupportedHardwareVersion(Integer pvdcHighestSupportedHardwareVersion) {
        this.pvdcHighestSupportedHardwareVersion = pvdcHighestSupportedHardwareVersion;

        return this;
    }

    public Long getDeploymentLeaseInSeconds() {
        return deploymentLeaseInSeconds;
    }

    public Vapp setDeploymentLeaseInSeconds(Long deploymentLeaseInSeconds) {
        this.deploymentLeaseInSeconds = deploymentLeaseInSeconds;

        return this;
    }

    public Long getStorageLeaseInSeconds() {
        return storageLeaseInSeconds;
    }

    public Vapp setStorageLeaseInSeconds(Long storageLeaseInSeconds) {
        this.storageLeaseInSeconds = storageLeaseInSeconds;

        return this;
    }

    public String getStorageLeaseExpiration() {
        return storageLeaseExpiration;
    }

    public Vapp setStorageLeaseExpiration(String storageLeaseExpiration) {
        this.storageLeaseExpiration = storageLeaseExpiration;

        return this;
    }

    public Long getMemoryAllocationMB() {
        return memoryAllocationMB;
    }

    public Vapp setMemoryAllocationMB(Long memoryAllocationMB) {
        this.memoryAllocationMB = memoryAllocationMB;

        return this;
    }

    public VirtualDatacenter getVdc() {
        return vdc;
    }

    public Vapp setVdc(VirtualDatacenter vdc) {
        this.vdc = vdc;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public Vapp setDescription(String description) {
        this.description = description;

        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Vapp setAdded(DateTime added) {
        this.added = added;

        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Covariant override that returns Vapp, so the call chains like the other setters.
     */
    @Override
    public Vapp setUpdated(DateTime updated) {
        this.updated = updated;

        return this;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Vapp setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;

        return this;
    }

    /**
     * The hierarchy runs through the VDC, not the discovery item, so both accessibility and the
     * VirtualCenter are resolved from vdc.
     */
    @Override
    public Hierarchical getParent() {
        return vdc;
    }

    /**
     * True only when this vApp's own condition is normal and the VDC chain above it is accessible.
     * The condition check runs first, so an abnormal vApp never touches the lazy vdc. A null
     * condition throws NullPointerException.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public List<VappNetwork> getVappNetworks() {
        return vappNetworks;
    }

    public List<VappStorage> getVappStorages() {
        return vappStorages;
    }

    /**
     * Throws NullPointerException when vdc is unset. Otherwise the answer comes entirely from the
     * VDC.
     */
    @Override
    public VirtualCenter getVirtualCenter() {
        return getVdc().getVirtualCenter();
    }

    @Override
    public POWER_STATE getPowerState() {
        return powerState;
    }

    public Vapp setPowerState(POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    /**
     * Calls equals on the constant, so a null power state, which the column allows, yields false
     * instead of throwing.
     */
    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }

    /**
     * Always an immutable empty list. The persisted storages and networks are reached through
     * getVappStorages and getVappNetworks instead.
     */
    @Override
    public Collection<String> getStorages() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getNetworks() {
        return Collections.emptyList();
    }

    /**
     * These summary values are fixed: no subtype, and zero capacity and allocation, whatever the
     * VappStorage rows hold.
     */
    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public Long getCapacityKb() {
        return 0L;
    }

    @Override
    public Long getAllocatedKb() {
        return 0L;
    }
}
