/*
 * Maps the vcloud_VirtualDatacenters table to a JPA entity for one virtual datacenter. It holds
 * the datacenter's settings and flags, its owning organization, the virtual center and discovery
 * item it links to, and the networks and storage profiles that point back to it. The organization
 * is its parent in the hierarchy, so isAccessible combines this row's condition with the
 * organization's answer. Flags are stored in Boolean wrapper fields but exposed through primitive
 * getters and setters. The two child lists start empty so children can be added before the first
 * save.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * No entity name is given, so JPQL refers to this type by its simple class name. Field access lets
 * Hibernate fill the fields directly without going through the fluent setters.
 */
@Entity
@Table(name = "vcloud_VirtualDatacenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualDatacenter
        implements Identifiable, Hierarchical, VirtualCenterAware, DiscoveryItemAware<VcloudDiscoveryItem> {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "AllocationModel", nullable = false)
    private String allocationModel;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * The flag fields are Boolean wrappers, but each getter returns a primitive boolean. Reading a
     * flag that is still null, such as on a new instance before its setter runs, throws
     * NullPointerException when it is unboxed.
     */
    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsBusy", nullable = false)
    private Boolean isBusy;

    @Basic
    @Column(name = "IsFastProvisioned", nullable = false)
    private Boolean isFastProvisioned;

    @Basic
    @Column(name = "IsThinProvisioned", nullable = false)
    private Boolean isThinProvisioned;

    /**
     * Lazy link that getParent returns and isAccessible dereferences, so it needs an open session
     * or an organization that is already loaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OrganizationId", nullable = false)
    private Organization organization;

    @Basic
    @Column(name = "Status", nullable = false)
    private String status;

    @Basic
    @Column(name = "UsedNetworksInVdc", nullable = false)
    private Integer usedNetworksInVdc;

    /**
     * Returned by getVirtualCenter to satisfy VirtualCenterAware; it is also lazy and required by
     * the schema.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    /**
     * Kept apart from isEnabled; neither flag takes part in isAccessible.
     */
    @Basic
    @Column(name = "IsVCEnabled", nullable = false)
    private Boolean isVCEnabled;

    /**
     * Both lists are owned by the usedInVdc field of the child entity. They start as empty
     * ArrayLists, so a new datacenter can collect children before it is persisted. With cascade
     * ALL and orphanRemoval, saving this entity saves the added children, and dropping a child
     * from the list deletes its row on flush. ORDER BY name sorts the lists on load.
     */
    @OneToMany(mappedBy = "usedInVdc",
            cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VdcNetwork> vdcNetworks = new ArrayList<VdcNetwork>();

    @OneToMany(mappedBy = "usedInVdc",
            cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VdcStorageProfile> vdcStorageProfiles = new ArrayList<VdcStorageProfile>();

    @Basic
    @Column(name = "ResourcePoolMorId", nullable = false)
    private String resourcePoolMorId;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Nullable in the schema, so getUuid, which implements an interface method, can return null
     * for rows stored without a uuid.
     */
    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    /**
     * Kept as a Long wrapper, so a missing hardware version stays null instead of turning into
     * zero.
     */
    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    /* ------------------------------ getters & setters ------------------------------ */

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualDatacenter setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * These setters take primitives and so never store null. A null flag can only come from a
     * field that has not been set yet.
     */
    public VirtualDatacenter setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        return this;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public VirtualDatacenter setIsBusy(boolean isBusy) {
        this.isBusy = isBusy;
        return this;
    }

    public boolean isFastProvisioned() {
        return isFastProvisioned;
    }

    public VirtualDatacenter setIsFastProvisioned(boolean isFastProvisioned) {
        this.isFastProvisioned = isFastProvisioned;
        return this;
    }

    public boolean isThinProvisioned() {
        return isThinProvisioned;
    }

    public VirtualDatacenter setIsThinProvisioned(boolean isThinProvisioned) {
        this.isThinProvisioned = isThinProvisioned;
        return this;
    }

    public boolean isVCEnabled() {
        return isVCEnabled;
    }

    public VirtualDatacenter setIsVCEnabled(boolean isVCEnabled) {
        this.isVCEnabled = isVCEnabled;
        return this;
    }

    public String getAllocationModel() {
        return allocationModel;
    }

    public VirtualDatacenter setAllocationModel(String allocationModel) {
        this.allocationModel = allocationModel;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public VirtualDatacenter setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public VirtualDatacenter setStatus(String status) {
        this.status = status;
        return this;
    }

    public Integer getUsedNetworksInVdc() {
        return usedNetworksInVdc;
    }

    public VirtualDatacenter setUsedNetworksInVdc(Integer usedNetworksInVdc) {
        this.usedNetworksInVdc = usedNetworksInVdc;
        return this;
    }

    public Organization getOrganization() {
        return organization;
    }

    public VirtualDatacenter setOrganization(Organization organization) {
        this.organization = organization;
        return this;
    }

    @Override
    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public VirtualDatacenter setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public VirtualDatacenter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualDatacenter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public VirtualDatacenter setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * The parent is the organization, not the virtual center, so accessibility follows the
     * organization chain.
     */
    @Override
    public Hierarchical getParent() {
        return this.organization;
    }

    /**
     * Checks this row first and short-circuits: the organization is consulted only when this
     * condition is normal. Unlike VirtualCenter, no enabled flag is checked here. Both condition
     * and organization must be non-null.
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

    /**
     * Returns the list held in the field, not a copy, so callers that add or remove entries change
     * what Hibernate will persist or delete.
     */
    public List<VdcNetwork> getVdcNetworks() {
        return vdcNetworks;
    }

    public List<VdcStorageProfile> getVdcStorageProfiles() {
        return vdcStorageProfiles;
    }

    public String getResourcePoolMorId() {
        return resourcePoolMorId;
    }

    public VirtualDatacenter setResourcePoolMorId(String resourcePoolMorId) {
        this.resourcePoolMorId = resourcePoolMorId;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public VirtualDatacenter setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public VirtualDatacenter setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }
}
