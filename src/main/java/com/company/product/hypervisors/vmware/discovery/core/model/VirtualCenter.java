/*
 * Persists one discovered virtual center as a JPA entity in vmware_VcHosts and exposes it through
 * the shared hierarchy, tenant and version-tracking interfaces. Accessibility and condition are
 * not stored here. They are read from the linked discovery item, which is also the hierarchy
 * parent. Tenant copies come from cloneInstance and refreshes from updateItem, and both go through
 * the private update method, which copies the descriptive fields and stamps updated with the
 * current time. Version checks delegate to VmwareUtils using the stored version and apiVersion.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
 * Field access means Hibernate reads and writes the fields directly, so the fluent setters that
 * return this play no part in the mapping. READ_WRITE puts these rows in the second-level cache.
 */
@Entity(name = "VmwareVirtualCenter")
@Table(name = "vmware_VcHosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualCenter implements Identifiable, Hierarchical, CanAssignToTenant,
        UnsupportedVersionTrackingAware, DiscoveryItemAware<VmwareDiscoveryItem> {
    /**
     * Must stay equal to the name of the discoveryItem field, because it names that property
     * wherever the association is referenced by string.
     */
    public static final String FIELD_DISCOVERYITEM = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Lazy and nullable, so this may hold an uninitialized proxy or null. isAccessible and
     * getCondition dereference it, so it must be set and loadable when they are called.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private VmwareDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "InstanceUuid", nullable = false)
    private String instanceUuid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "ApiVersion", nullable = true)
    private String apiVersion;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualCenter setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualCenter setName(final String name) {
        this.name = name;
        return this;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public VirtualCenter setInstanceUuid(final String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public VirtualCenter setVersion(final String version) {
        this.version = version;
        return this;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public VirtualCenter setApiVersion(final String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public VirtualCenter setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualCenter setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VirtualCenter setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return discoveryItem.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return discoveryItem.getCondition();
    }

    /**
     * Condition always comes from the discovery item, so setting it on the center is rejected with
     * FeatureNotSupportedException.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public VirtualCenter setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /* --- CanAssignToTenant --- */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy gets a fresh added time and the given tenant, while id and discoveryItem stay
        // unset. update then copies the name, UUID and both versions and sets updated to now.
        VirtualCenter vc = new VirtualCenter()
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);
        vc.update(this);
        return vc;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast means any Identifiable that is not a VirtualCenter raises ClassCastException.
        // This row keeps its own added time, masterTenantVid and discoveryItem.
        update((VirtualCenter) newItem);
        return this;
    }

    private void update(final VirtualCenter vc) {
        this.setName(vc.getName())
                .setInstanceUuid(vc.getInstanceUuid())
                .setVersion(vc.getVersion())
                .setApiVersion(vc.getApiVersion())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * @return true if the virtual center uses the unsupported vmware api version
     */
    @Override
    public boolean isUnsupported() {
        // If either version is missing, the center is reported as supported. Otherwise version and
        // apiVersion are passed to the helper in that order.
        if (getVersion() != null && getApiVersion() != null) {
            return VmwareUtils.isHigherSupportedVersion(getVersion(), getApiVersion());
        }
        return false;
    }

    @Override
    public boolean isCompatibilitySupported() {
        // A missing version counts as not compatibility supported, which is the opposite default
        // to isUnsupported.
        if (getVersion() == null) {
            return false;
        }
        // compare the compatibility-supported version with the current version
        String compatibilityVersion = VmwareUtils.getCompatibilitySupportedVersion(true,
                false);
        // Uses the same helper and arguments as getCompatibilitySupportedVersion, so the version
        // compared here is the one that method reports.
        return VmwareUtils.isCompatibilitySupportedVersion(getVersion(),
                compatibilityVersion);
    }

    @Override
    public String getCompatibilitySupportedVersion() {
        // return the compatibility-supported version
        return VmwareUtils.getCompatibilitySupportedVersion(true, false);
    }

    @Override
    public String getTrackingKey() {
        // Keyed by version, so centers with the same version share a tracking key, and the key is
        // null when no version is known.
        return this.getVersion();
    }

    @Override
    public boolean hasChildItem() {
        return true;
    }

    @Override
    public String toString() {
        // Leaves out id, version, both dates and the lazy discoveryItem, so printing never touches
        // that association.
        return "VirtualCenter{" +
                "name='" + name + '\'' +
                ", instanceUuid='" + instanceUuid + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
