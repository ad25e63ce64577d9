/*
 * A Hyper-V failover cluster stored as a JPA entity in hyperv_Clusters. It belongs to one
 * discovery item, which is also its parent in the hierarchy. Its stored version string drives
 * three derived answers, each worked out again on every call: the hardware version, whether the
 * version counts as unsupported, and the key that unsupported-version tracking uses. Setters
 * return the entity so calls can be chained, except setCondition, which the interface fixes as
 * void.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import static lombok.AccessLevel.PRIVATE;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.i18n.RenderingUtils;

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

import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "hyperv_Clusters")
@Access(AccessType.FIELD)
@FieldDefaults(makeFinal = false, level = PRIVATE)
@Accessors(chain = true)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervCluster implements VirtualCluster, DiscoveryItemAware<HypervDiscoveryItem>
        , UnsupportedVersionTrackingAware {

    /**
     * These constants hold entity field names, not table column names, so they fit attribute-based
     * lookups such as a search by discovery item or by uuid.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;
    /**
     * Loaded lazily; getParent, isAccessible and toString all read it, so they may cause a load
     * from the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    HypervDiscoveryItem discoveryItem;
    @Basic
    @Column(name = "Name", nullable = false)
    String name;
    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;
    /**
     * Must not be null; isAccessible calls a method on it without any check.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    CONDITION condition;
    @Basic
    @Column(name = "Version", nullable = false)
    String version; // Hyperv version
    /**
     * Added and Updated go through the named custom Hibernate type rather than a standard date
     * mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public HypervCluster setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public HypervCluster setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public HypervCluster setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public HypervCluster setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    /**
     * The cluster is accessible only when its own condition is normal and its discovery item
     * reports itself accessible as well.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public String getVersion() {
        return version;
    }

    public HypervCluster setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Not stored: HypervUtils maps the current version string to the highest hardware version it
     * supports, so a change of version changes this result at once.
     */
    public Long getHwVersion() {
        return HypervUtils.getMaxSupportedHwVersion(version);
    }

    public DateTime getAdded() {
        return added;
    }

    public HypervCluster setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public HypervCluster setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String toString() {
        return "HypervCluster{" +
                "id=" + id + ", discoveryItem=" + discoveryItem + ", name='" + name + '\'' + ", uuid='"
                + RenderingUtils.obfuscate(uuid) + '\'' + ", condition=" + condition
                + ", version=" + version + ", added=" + added + ", updated=" + updated + '}';
    }

	/**
	 * True when HypervUtils finds the version above the highest Hyper-V version the integration
	 * supports.
	 */
	@Override
	public boolean isUnsupported() {
		return HypervUtils.isAboveMaximumSupportHypervVersion(getVersion());
	}

	/**
	 * The raw version string is the tracking key, so clusters reporting the same version share one
	 * key.
	 */
	@Override
	public String getTrackingKey() {
		return getVersion();
	}

	/**
	 * Always true for a cluster, whatever is stored under it.
	 */
	@Override
	public boolean hasChildItem() {
		return true;
	}

}
