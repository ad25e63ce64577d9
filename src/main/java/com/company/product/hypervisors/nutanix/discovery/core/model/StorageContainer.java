/*
 * Maps one storage container of a cluster to a cached JPA entity and exposes it to the hypervisor
 * layer through the Storage interface. Only capacity and free space are stored. Allocated and
 * consumed space are derived as their difference, and the Stateful state is derived from the
 * hierarchy condition. Compression and deduplication are kept as flags plus integer ratios, with
 * the flag also driving the reported compression level. The discovery item, like the parent, is
 * reached through the lazily loaded cluster.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;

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
 * The explicit entity name, not the class name, is what entity queries must use.
 */
@Entity(name = "NutanixStorageContainer")
@Table(name = "nutanix_StorageContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StorageContainer implements Identifiable, Hierarchical, DiscoveryItemAware<NutanixDiscoveryItem>, Storage {

    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_DI = "cluster.discoveryItem";
    public static final String COLUMN_CLUSTER = "cluster";
    /**
     * Field name of nutanixManaged, used to filter containers in entity queries.
     */
    public static final String COLUMN_NUTANIX_MANAGED = "nutanixManaged";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private NutanixCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The table column reuses the COLUMN_UUID constant, so here the column and the query property
     * share the lowercase name "uuid".
     */
    @Basic
    @Column(name = COLUMN_UUID, nullable = false)
    private String uuid;

    /**
     * The Long fields are unboxed by the long and int getters below, so reading them before they
     * are set throws NullPointerException.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "Compressed", nullable = false)
    private Boolean compressed;

    @Basic
    @Column(name = "CompressionRatio", nullable = false)
    private Integer compressionRatio;

    @Basic
    @Column(name = "Deduplicated", nullable = false)
    private Boolean deduplicated;

    @Basic
    @Column(name = "DeduplicationRatio", nullable = false)
    private Integer deduplicationRatio;

    @Basic
    @Column(name = "NutanixManaged", nullable = false)
    private Boolean nutanixManaged;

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

    public StorageContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public StorageContainer setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public StorageContainer setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits on a non-normal condition; otherwise the cluster must be accessible too.
        // A null condition or cluster throws NullPointerException.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical getParent() {
        return cluster;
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
    public NutanixDiscoveryItem getDiscoveryItem() {
        return cluster.getDiscoveryItem();
    }

    public NutanixCluster getCluster() {
        return cluster;
    }

    public StorageContainer setCluster(NutanixCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public StorageContainer setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public StorageContainer setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getLocationName() {
        // Always null, as is getTypeName, so callers of the Storage interface must handle null
        // here.
        return null;
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    public StorageContainer setCapacity(Long capacity) {
        this.capacity = capacity;
        return this;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    public StorageContainer setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public Boolean getCompressed() {
        return compressed;
    }

    public StorageContainer setCompressed(Boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public StorageContainer setCompressionRatio(Integer compressionRatio) {
        this.compressionRatio = compressionRatio;
        return this;
    }

    public Boolean getDeduplicated() {
        return deduplicated;
    }

    public StorageContainer setDeduplicated(Boolean deduplicated) {
        this.deduplicated = deduplicated;
        return this;
    }

    public StorageContainer setDeduplicationRatio(Integer deduplicationRatio) {
        this.deduplicationRatio = deduplicationRatio;
        return this;
    }

    /**
     * Takes a primitive, so this setter can never store null into the nullable-false column.
     */
    public StorageContainer setNutanixManaged(boolean nutanixManaged) {
        this.nutanixManaged = nutanixManaged;
        return this;
    }

    public Boolean getNutanixManaged() {
        return nutanixManaged;
    }

    @Override
    public int getCompressionRatio() {
        // Unboxes the stored ratio; a null ratio throws NullPointerException.
        return compressionRatio;
    }

    @Override
    public COMPRESSION getCompression() {
        // true gives BEST and false gives DISABLED; there is no intermediate level, and a null
        // flag fails on unboxing.
        return compressed ? COMPRESSION.BEST : COMPRESSION.DISABLED;
    }

    @Override
    public boolean isOnline() {
        // Always reports online whatever the condition; only getState reflects an inaccessible
        // container.
        return true;
    }

    @Override
    public long getAllocated() {
        // Example: capacity 1000 and freeSpace 250 give 750. There is no clamp, so free space
        // above capacity yields a negative value, and consumed returns the same figure.
        return capacity - freeSpace;
    }

    @Override
    public long getConsumed() {
        return capacity - freeSpace;
    }

    @Override
    public int getDeduplicationRatio() {
        return deduplicationRatio;
    }

    @Override
    public Boolean getDeduplication() {
        return deduplicated;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public Stateful.STATE getState() {
        // NORMAL maps to OK. NOT_FOUND and INACCESSIBLE both map to INACCESSIBLE. Any other
        // condition throws FeatureNotSupportedException, and a null condition fails in the switch
        // with NullPointerException.
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
                return Stateful.STATE.INACCESSIBLE;
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public String toString() {
        // Leaves out cluster, so printing never triggers the lazy load; the compression,
        // deduplication and managed fields are also omitted.
        return "StorageContainer{" +
                "\n" + "id=" + id +
                ",\n" + " name='" + name + '\'' +
                ",\n" + " uuid='" + uuid + '\'' +
                ",\n" + " capacity=" + capacity +
                ",\n" + " freeSpace=" + freeSpace +
                ",\n" + " condition=" + condition +
                ",\n" + " added=" + added +
                ",\n" + " updated=" + updated +
                '}';
    }
}
