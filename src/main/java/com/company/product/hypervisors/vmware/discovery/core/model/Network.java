/*
 * Persists one discovered network of a datacenter: its name, uuid, managed-object id, kind and
 * condition, plus a tenant vid for tenant-specific copies. The datacenter is the single parent,
 * the source of the discovery item, and part of the accessibility check. updateItem refreshes the
 * scalar attributes from another Network, and cloneInstance builds a new row through the same
 * copy. getNetworkType reads a missing kind as NETWORK, while the copy keeps the stored field as
 * it is.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
 * A vSphere network (standard port group, distributed port group or opaque network) of a
 * datacenter.
 */
@Entity(name = "VmwareNetwork")
@Table(name = "vmware_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Network implements Net, DatacenterAware, CanAssignToTenant, DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * Entity property name matching the datacenter field, not the DatacenterId column.
     */
    public static final String COLUMN_DATACENTER = "datacenter";

    /**
     * The kind of network, from the type of its managed object.
     */
    public enum NETWORK_TYPE {
        NETWORK,
        DISTRIBUTED_PORT_GROUP,
        OPAQUE_NETWORK
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    /**
     * Nullable column; readers going through getNetworkType never see null.
     */
    @Basic
    @Column(name = "NetworkType", nullable = true)
    private NETWORK_TYPE networkType;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Lazily loaded and required by the schema. getParent, isAccessible and getDiscoveryItem all
     * rely on it being set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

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

    public Network setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Network setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Network setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Network setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    /**
     * A null kind maps to NETWORK; for example, a row saved without a type reads back as NETWORK,
     * although the field itself stays null.
     */
    public NETWORK_TYPE getNetworkType() {
        return networkType == null ? NETWORK_TYPE.NETWORK : networkType;
    }

    public Network setNetworkType(NETWORK_TYPE networkType) {
        this.networkType = networkType;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public Network setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Network setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Network setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return datacenter;
    }

    /**
     * getParent() is dereferenced without a null check, so a datacenter must be set. The result is
     * true only when this network's condition is normal and the datacenter reports accessible.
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
     * Always delegates to the datacenter, so that relation must be set before the call.
     */
    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return datacenter.getDiscoveryItem();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Network setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * The added time is stamped on the copy before update, which then stamps updated as well.
     */
    @Override
    public Network cloneInstance(String masterTenantVid) {
        // The datacenter is not copied; the caller sets it before saving.
        Network network = new Network().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        network.update(this);
        return network;
    }

    /**
     * newItem must be a Network, or the cast throws ClassCastException. This instance is updated
     * in place and returned.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((Network) newItem);
        return this;
    }

    /**
     * Reads other.networkType directly rather than through getNetworkType, so a null kind is
     * copied as null instead of being turned into NETWORK. The datacenter, id, added and tenant
     * vid are left alone, and updated becomes the current time.
     */
    private void update(Network other) {
        setName(other.getName()).setUuid(other.getUuid()).setMorId(other.getMorId())
                .setNetworkType(other.networkType).setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(other.getCondition());
    }

    @Override
    public String toString() {
        return "Network{name='" + name + "', morId='" + morId + "', type=" + networkType + ", condition=" + condition + '}';
    }
}
