/*
 * Maps a cluster to the vmware_Clusters table with field access and a read-write second-level
 * cache. Its parent is its folder if it has one, otherwise its datacenter, and isAccessible checks
 * that chain upward. Its discovery item comes from the virtual center when one is set, otherwise
 * from the datacenter. cloneInstance and updateItem share a private update that copies only the
 * scalar fields and stamps updated with the current time.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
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
@Table(name = "vmware_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Cluster
        implements VirtualCluster, DatacenterAware, CanAssignToTenant, DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * These constants hold Java property names, not database column names. For example,
     * COLUMN_VIRTUAL_CENTER is "virtualCenter", while the join column is VirtualCenterId.
     */
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_DATACENTER = "datacenter";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    /**
     * The database assigns the id on insert, so it stays null until the entity is persisted.
     */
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

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "HwVersion", nullable = false)
    private Long hwVersion;

    /**
     * Unlike datacenter and folder, this relation is not marked LAZY, so it uses the ManyToOne
     * default of eager loading.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    /**
     * Declared non-null, which getDiscoveryItem relies on as its fallback when no virtual center
     * is set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId", nullable = true)
    private Folder folder;

    /**
     * The custom Hibernate type stores the DateTime as a long of milliseconds. Updated uses the
     * same type.
     */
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

    public Cluster setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Cluster setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public Cluster setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public Cluster setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Cluster setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Cluster setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Cluster setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Cluster setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // The folder comes first when it is set. For example, a cluster with both a folder and a
        // datacenter reports the folder, and one without a folder reports the datacenter.
        return (Hierarchical) ObjectUtils.firstNonNull(new DiscoveryItemAware[]{folder, datacenter});
    }

    @Override
    public boolean isAccessible() {
        // A cluster is accessible only if its own condition is normal and its parent is
        // accessible, which applies the same test further up the hierarchy. The && skips the
        // parent when the condition is not normal. A null condition or null parent throws
        // NullPointerException.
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

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Cluster setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public Cluster setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Cluster setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // The virtual center's item wins whenever the virtual center is non-null. Only when it is
        // null does the method read the datacenter, which the schema requires.
        return virtualCenter != null ? virtualCenter.getDiscoveryItem() : datacenter.getDiscoveryItem();
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy starts with no id, so persisting it inserts a new row, and its added time is
        // now. Virtual center, datacenter and folder are not copied, so they must be set before
        // persisting, because the first two columns are non-null.
        Cluster cluster = new Cluster().setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);
        cluster.update(this);
        return cluster;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // A newItem that is not a Cluster throws ClassCastException here.
        update((Cluster) newItem);
        return this;
    }

    /**
     * Copies name, hwVersion, morId, uuid and condition, and sets updated to now. Id, added,
     * masterTenantVid and all relations stay as they were on this instance.
     */
    private void update(Cluster cluster) {
        setName(cluster.getName()).setHwVersion(cluster.getHwVersion()).setMorId(cluster.getMorId())
                .setUpdated(DatetimeUtils.getCurrentDatetime()).setUuid(cluster.getUuid());
        // This is a separate statement because setCondition returns void and cannot join the
        // fluent chain.
        setCondition(cluster.getCondition());
    }

    @Override
    public String toString() {
        // Leaves out id, timestamps and relations, so printing does not touch the lazily loaded
        // datacenter or folder.
        return "Cluster{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }

}
