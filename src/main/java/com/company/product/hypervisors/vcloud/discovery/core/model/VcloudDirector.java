/*
 * Persists a vCloud Director endpoint that a discovery item found, with its name and API version,
 * in vcloud_Directors. It sits directly under its VcloudDiscoveryItem in the hierarchy and borrows
 * that item's condition and accessibility rather than storing its own. The API version also feeds
 * unsupported-version tracking: isUnsupported decides whether to flag it, and getTrackingKey
 * supplies the version as the key.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.settings.VersionComparator;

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
@Table(name = "vcloud_Directors")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VcloudDirector implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem>, UnsupportedVersionTrackingAware {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "ApiVersion", nullable = false)
    private String apiVersion;

    /**
     * Lazy and required. getParent, getCondition and isAccessible all go through it, so they need
     * it set and loadable.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public VcloudDirector setName(String name) {
        this.name = name;
        return this;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public VcloudDirector setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public VcloudDirector setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VcloudDirector setUpdated(DateTime updated) {
        this.updated = updated;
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
    public CONDITION getCondition() {
        return discoveryItem.getCondition();
    }

    /**
     * Condition belongs to the discovery item, so this always throws FeatureNotSupportedException.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public VcloudDirector setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;

        return this;
    }

    /**
     * Flags any version outside the closed range 35.0 to 39.0. Both ends are allowed, because only
     * strict less-than and greater-than results return true. By those comparisons, 34.0 and 40.0
     * are flagged while 35.0, 37.0 and 39.0 are not. A null version is never flagged, so a
     * director with an unknown version raises nothing.
     */
    @Override
    public boolean isUnsupported() {
        if(getApiVersion() == null) {
            return false;
        }

        if(VersionComparator.compare(getApiVersion(), "35.0", 2) < 0) { // below API version 35.0
            return true;
        }

        if(VersionComparator.compare(getApiVersion(), "39.0", 2) > 0) { // above API version 39.0
            return true;
        }

        return false;
    }

    /**
     * Keyed by the raw version string, so the key is null whenever the version is unset.
     */
    @Override
    public String getTrackingKey() {
        return getApiVersion();
    }

    /**
     * Constant: a director is always reported as having child items.
     */
    @Override
    public boolean hasChildItem() {
        return true;
    }
}
