/*
 * Maps a resource pool row with optional lazy links to an ESX host, a cluster and a parent pool,
 * plus a required datacenter. getParent picks the nearest of these links, and
 * getFirstNonResourcePoolParent, getHwVersion and isAccessible build on it to walk up through
 * nested pools. cloneInstance and updateItem share the private update, which copies only scalar
 * fields and stamps the update time, leaving id and every link alone.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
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
@Table(name = "vmware_ResourcePools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ResourcePool implements Identifiable, CanAssignToTenant, IdentifiableUuid, Hierarchical, DatacenterAware,
                                     DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * These hold Java field names, not column names, for use where attributes are named by string;
     * renaming a field means changing its constant too.
     */
    public static final String FIELD_DATACENTER    = "datacenter";
    public static final String FIELD_UUID    = "uuid";
    public static final String FIELD_RESOURCE_POOL = "resourcePool";
    public static final String FIELD_ESX_HOST = "esxHost";
    public static final String FIELD_CLUSTER = "cluster";
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long              id;
    @Basic
    @Column(name = "Name", nullable = false)
    private String            name;
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String            uuid;
    @Basic
    @Column(name = "MorId", nullable = false)
    private String            morId;
    /**
     * Stored in a non-null column even though the type is Boolean, so a value must be set before
     * the row is persisted; getVapp and setVapp are its accessors.
     */
    @Basic
    @Column(name = "IsVapp", nullable = false)
    private Boolean           isVapp;
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION         condition;
    /**
     * The four links are lazy, so the first call to getParent, isAccessible or getDiscoveryItem
     * may load them, and that needs an open session if they are not yet initialized.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EsxHostId", nullable = true)
    private EsxHost           esxHost;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster           cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ResourcePoolId", nullable = true)
    private ResourcePool      resourcePool;
    /**
     * Required by the schema; getDiscoveryItem dereferences it directly.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter        datacenter;
    @Basic
    @Column(name = "cpuLimit", nullable = true)
    private Long              cpuLimit;
    @Basic
    @Column(name = "memLimit", nullable = true)
    private Long              memLimit;
    @Basic
    @Column(name = "ExpandableReservation", nullable = true)
    private Boolean           expandableReservation;
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime          added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime          updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String            masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public ResourcePool setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public ResourcePool setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public Boolean getVapp() {
        return isVapp;
    }

    public ResourcePool setVapp(Boolean vapp) {
        isVapp = vapp;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public ResourcePool setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public ResourcePool setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public ResourcePool setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public EsxHost getEsxHost() {
        return esxHost;
    }

    public ResourcePool setEsxHost(EsxHost esxHost) {
        this.esxHost = esxHost;
        return this;
    }

    public ResourcePool getResourcePool() {
        return resourcePool;
    }

    public ResourcePool setResourcePool(ResourcePool resourcePool) {
        this.resourcePool = resourcePool;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // firstNonNull receives the links in the precedence esxHost, cluster, resourcePool,
        // datacenter: a pool with both a cluster and a parent pool reports the cluster, and the
        // datacenter is reached only when the other three are null.
        return (Hierarchical) ObjectUtils.firstNonNull(esxHost, cluster, resourcePool, datacenter);
    }

    public DateTime getAdded() {
        return added;
    }

    public ResourcePool setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public ResourcePool setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Long getCpuLimit() {
        return cpuLimit;
    }

    public ResourcePool setCpuLimit(Long cpuLimit) {
        this.cpuLimit = cpuLimit;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public ResourcePool setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public Long getMemLimit() {
        return memLimit;
    }

    public Long getMemLimitInMb() {
        // Divides by 1,048,576 using integer division, so 536,870,912 gives 512 and 1,572,864
        // gives 1; a null limit gives 0, and -1 also gives 0 because the division truncates toward
        // zero.
        return memLimit != null ? (memLimit / (1024 * 1024)) : 0;
    }

    public ResourcePool setMemLimit(Long memLimit) {
        this.memLimit = memLimit;
        return this;
    }

    public boolean isExpandableReservation() {
        // Treats a null value as false; use getExpandableReservation to tell null apart from
        // false.
        return expandableReservation != null && expandableReservation;
    }

    public Boolean getExpandableReservation() {
        return expandableReservation;
    }

    public ResourcePool setExpandableReservation(Boolean expandableReservation) {
        this.expandableReservation = expandableReservation;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public ResourcePool setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public Hierarchical getFirstNonResourcePoolParent() {
        // Walks up from the direct parent until it meets an EsxHost or Cluster, returning null if
        // the chain ends first. Example: pool A inside pool B inside cluster C starts at B, steps
        // to C and returns C.
        Hierarchical p = this.getParent();
        while (!(p instanceof EsxHost) && !(p instanceof Cluster)) {
            p = p.getParent();
            if (p == null) return null;
        }
        return p;
    }

    public long getHwVersion() {
        // Anything that is not a Cluster is cast to EsxHost, so this relies on
        // getFirstNonResourcePoolParent having found one of those two.
        Hierarchical parent = this.getFirstNonResourcePoolParent();
        if (parent instanceof Cluster) {
            return ((Cluster) parent).getHwVersion();
        }
        return ((EsxHost) parent).getHwVersion();
    }

    @Override
    public boolean isAccessible() {
        // When the parent is another pool the same check runs there, so an abnormal condition on
        // one pool makes inaccessible each pool whose getParent chain passes through it.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return getDatacenter().getDiscoveryItem();
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy carries the current time as added and the given tenant vid, then takes the
        // scalar fields that update copies; id and all four links stay null, so a datacenter must
        // be set before the copy is persisted.
        ResourcePool resourcePool =
            new ResourcePool().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        resourcePool.update(this);
        return resourcePool;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException for anything other than a ResourcePool; this instance keeps
        // its id, added time, tenant vid and links.
        update((ResourcePool) newItem);
        return this;
    }

    private void update(ResourcePool resourcePool) {
        // updated is set to the current time rather than copied from the source.
        setName(resourcePool.getName()).setUuid(resourcePool.getUuid())
                                       .setMorId(resourcePool.getMorId())
                                       .setVapp(resourcePool.getVapp())
                                       .setCpuLimit(resourcePool.getCpuLimit())
                                       .setMemLimit(resourcePool.getMemLimit())
                                       .setExpandableReservation(resourcePool.getExpandableReservation())
                                       .setUpdated(DatetimeUtils.getCurrentDatetime());
        // setCondition returns void, so it cannot join the chain above.
        setCondition(resourcePool.getCondition());
    }

    @Override
    public String toString() {
        // The lazy links are left out, so printing never forces them to load.
        return "ResourcePool{" + "name=" + '\'' + name + '\'' + ", uuid=" + '\'' + uuid + '\'' + ", morId=" +
            '\'' + morId + '\'' + ", isVapp=" + isVapp + ", condition=" + condition + ", cpuLimit=" + cpuLimit +
            ", memLimit=" + memLimit + ", masterTenantVid=" + '\'' +
            masterTenantVid + '\'' + '}';
    }
}
