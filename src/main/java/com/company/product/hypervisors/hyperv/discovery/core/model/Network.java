/*
 * Persists one Hyper-V network seen on a host, mapped as entity HypervNetwork in hyperv_Networks
 * with read-write second-level caching. Each network belongs to one HypervHost through a required
 * lazy link, and its parent, accessibility and discovery item are all resolved through that host.
 * cloneInstance and updateItem share a private update that copies name, uuid and condition and
 * stamps the update time, while id, host, added and tenant stay untouched.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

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
 * JPQL queries must refer to this entity as HypervNetwork, not by the class name.
 */
@Entity(name = "HypervNetwork")
@Table(name = "hyperv_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Network implements Hierarchical, DiscoveryItemAware<HypervDiscoveryItem>, Net, CanAssignToTenant {
    /**
     * Serves as the physical column name of the uuid field below, so changing this value renames
     * the database column it maps to.
     */
    public static final String COLUMN_UUID = "uuid";
    /**
     * Matches the name of the host field.
     */
    public static final String COLUMN_HOST = "host";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required owning host, loaded lazily; parent, accessibility and discovery item are all
     * resolved through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    private HypervHost host;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = COLUMN_UUID, nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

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

    /**
     * Accessible only when this network's condition is normal and its host is accessible, which in
     * turn needs the host's own parent to be accessible; a null condition throws
     * NullPointerException.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical getParent() {
        return host;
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
     * Delegates to the host, so a network on a clustered host gets the cluster's discovery item.
     */
    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return host. getDiscoveryItem();
    }

    public HypervHost getHost() {
        return host;
    }

    public Network setHost(HypervHost host) {
        this.host = host;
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
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Network setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Includes the full host description through the host's own toString.
     */
    @Override
    public String toString() {
        return "Network{" +
                "id=" + id +
                ", host=" + host +
                ", name='" + name + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", condition=" + condition +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    /**
     * Creates a network for the given tenant with added set to now, then copies name, uuid and
     * condition; the host link is not copied and must be set before getParent or getDiscoveryItem
     * is used.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        Network network = new Network()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        network.update(this);
        return network;
    }

    /**
     * Casts the argument to Network, so another Identifiable type throws ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        this.update((Network) newItem);
        return this;
    }

    /**
     * Stamps updated with the current time on every call; condition is set separately because its
     * setter is void and cannot be chained.
     */
    private void update(Network network) {
        this.setName(network.getName())
                .setUuid(network.getUuid())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(network.getCondition());
    }

}
