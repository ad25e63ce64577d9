/*
 * Maps a datacenter to the vmware_Datacenters table with field access and a read-write
 * second-level cache. A datacenter either sits under a virtual center or is standalone, which
 * means virtualCenter is null. Standalone datacenters rely on their own discoveryItem link, and
 * getDiscoveryItem and isSameDiscoveryItem follow that same precedence. Its parent is the first
 * non-null of folder, virtual center and discovery item. cloneInstance and updateItem share a
 * private update that copies scalar fields and stamps updated.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
@Table(name = "vmware_Datacenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Datacenter
        implements Identifiable, CanAssignToTenant, Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * These constants are entity property names, not database columns. For example,
     * COLUMN_DISCOVERY_ITEM is "discoveryItem", while the join column is DiscoveryItemId.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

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

    /**
     * Loaded lazily and nullable. It is read for the discovery item only when virtualCenter is
     * null, and it is also the last fallback parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private VmwareDiscoveryItem discoveryItem;
    
    /**
     * Not marked LAZY, so it loads eagerly. A null value is what isStandalone reports as
     * standalone.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = true)
    private VirtualCenter virtualCenter;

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

    public Datacenter setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getMorId() { return morId; }

    public Datacenter setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public Datacenter setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public Datacenter setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Datacenter setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Datacenter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Datacenter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // With a virtual center set, this field is ignored even if it is non-null. For example, a
        // datacenter with virtual center V and discoveryItem D returns V's item, not D.
        return virtualCenter == null ? discoveryItem : virtualCenter.getDiscoveryItem();
    }
    
    public Datacenter setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public Datacenter setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    /**
     * Items are compared by id. A null argument, or no discovery item on either the field or the
     * virtual center, gives false. As in getDiscoveryItem, the field is used only when no
     * virtual center is set.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isSameDiscoveryItem(VmwareDiscoveryItem di) {
        if (di == null) {
            return false;
        } else if (virtualCenter == null && discoveryItem != null ) {
            // Both items must have non-null ids, because calling equals on a null id throws
            // NullPointerException.
            return discoveryItem.getId().equals(di.getId());
        } else if (virtualCenter != null && virtualCenter.getDiscoveryItem() != null) {
            return virtualCenter.getDiscoveryItem().getId().equals(di.getId());
        }
        return false;
    }

    @Override
    public Hierarchical getParent() {
        // The order decides the parent when several links are set. A datacenter with a folder and
        // a virtual center reports the folder. A standalone datacenter with no folder reports its
        // discovery item.
        return ObjectUtils.firstNonNull(new Hierarchical[]{folder, virtualCenter, discoveryItem});
    }

    @Override
    public boolean isAccessible() {
        // A datacenter is accessible only if its own condition is normal and its parent is
        // accessible, which recurses up through folder, virtual center or discovery item. A null
        // condition or null parent throws NullPointerException.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }
    
    public Datacenter setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }
    
    /**
     * This depends only on virtualCenter. A datacenter without a virtual center is standalone even
     * when discoveryItem is also null.
     */
    public boolean isStandalone() {
        return virtualCenter == null;
    }
    
    @Override
    public Datacenter cloneInstance(String masterTenantVid) {
        // The copy has no id, so persisting it inserts a new row, and its added time is now.
        // Folder, virtual center and discovery item are not copied, so the copy reports standalone
        // until a virtual center is set.
        Datacenter datacenter = new Datacenter().setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);
        datacenter.update(this);
        return datacenter;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // A newItem that is not a Datacenter throws ClassCastException here.
        update((Datacenter) newItem);
        return this;
    }

    private void update(Datacenter datacenter) {
        // Copies name, uuid, morId and condition, and sets updated to now. Id, added,
        // masterTenantVid and the folder, virtual center and discovery item links stay unchanged.
        setName(datacenter.getName()).setUuid(datacenter.getUuid()).setMorId(datacenter.getMorId())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // This is a separate statement because setCondition returns void and cannot join the
        // fluent chain.
        setCondition(datacenter.getCondition());
    }
    
    @Override
    public String toString() {
        // Leaves out id, timestamps and relations, so printing does not load the lazy folder or
        // discovery item.
        return "Datacenter{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }

}
