/*
 * Persists one discovered vCenter folder and places it in the inventory tree through three
 * optional links: a parent folder, a datacenter and a virtual center. getParent picks the nearest
 * of these links. isAccessible then checks upward from that parent, so a folder is reachable only
 * while its own condition is normal and its parent, if any, reports itself accessible. updateItem
 * overwrites the scalar attributes from another Folder and stamps the update time, and
 * cloneInstance reuses the same copy to build a new row for a tenant. The setters return the
 * folder itself so calls can be chained.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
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

/**
 * A vCenter folder row. A folder sits in a parent folder, a datacenter or directly under the
 * virtual center; its type says which kind of children it holds.
 */
@Entity(name = "VmwareFolder")
@Table(name = "vmware_Folders")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Folder implements Identifiable, Hierarchical, DatacenterAware, CanAssignToTenant,
        DiscoveryItemAware<VmwareDiscoveryItem> {

    /**
     * These hold entity property names that match the fields below, not database column names; for
     * example, COLUMN_VIRTUAL_CENTER is the field virtualCenter, whose column is VirtualCenterId.
     */
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";
    public static final String COLUMN_DATACENTER = "datacenter";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_TYPE = "type";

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
     * Nullable; a folder with no type is never treated as a VM folder by isVmFolder.
     */
    @Basic
    @Column(name = "Type", nullable = true)
    private VmwareConstants.FOLDER_TYPE type;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @ManyToOne
    @JoinColumn(name = "VirtualCenterId", nullable = true)
    private VirtualCenter virtualCenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = true)
    private Datacenter datacenter;

    /**
     * Self-reference to the enclosing folder; null when the folder hangs directly from a
     * datacenter or the virtual center, in which case getParent falls through to those links.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId", nullable = true)
    private Folder folder;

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

    public Folder setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Folder setName(String name) {
        this.name = name;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Folder setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Folder setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public VmwareConstants.FOLDER_TYPE getType() {
        return type;
    }

    public Folder setType(VmwareConstants.FOLDER_TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * The constant is on the left of the comparison, so a null type gives false rather than
     * throwing.
     */
    public boolean isVmFolder() {
        return VmwareConstants.FOLDER_TYPE.VM == type;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Folder setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public Folder setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Folder getFolder() {
        return folder;
    }

    public Folder setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Folder setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Folder setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        // A parent folder wins over the datacenter, which wins over the virtual center.
        return ObjectUtils.firstNonNull(new Hierarchical[]{folder, datacenter, virtualCenter});
    }

    /**
     * Recursive check up the tree: with a normal condition and a parent folder that sits in a
     * datacenter, the result is true only if that folder and, through it, the datacenter both
     * report accessible. A folder with no parent link at all counts as accessible. The condition
     * column is non-null, and isNormal is called on it without a check.
     */
    @Override
    public boolean isAccessible() {
        Hierarchical parent = getParent();
        return getCondition().isNormal() && (parent == null || parent.isAccessible());
    }

    /**
     * The virtual center is preferred. When it is null the datacenter is used instead, and it must
     * then be set, or the call throws NullPointerException.
     */
    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return virtualCenter != null ? virtualCenter.getDiscoveryItem() : datacenter.getDiscoveryItem();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Folder setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * The added time is stamped here on the copy only; update then also sets updated, so a fresh
     * clone carries the current time in both.
     */
    @Override
    public Folder cloneInstance(String masterTenantVid) {
        // Relations are not copied; the caller sets the virtual center, datacenter and parent.
        Folder folder = new Folder().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        folder.update(this);
        return folder;
    }

    /**
     * newItem must be a Folder, or the cast throws ClassCastException. The stored instance is
     * changed in place and returned.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((Folder) newItem);
        return this;
    }

    /**
     * Copies name, uuid, morId, type and condition and sets updated to now. Id, added, the tenant
     * vid and the three relations keep their current values.
     */
    private void update(Folder other) {
        setName(other.getName()).setUuid(other.getUuid()).setMorId(other.getMorId()).setType(other.getType())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(other.getCondition());
    }

    @Override
    public String toString() {
        return "Folder{name='" + name + "', morId='" + morId + "', type=" + type + ", condition=" + condition + '}';
    }
}
