/*
 * Persistent NAS file share found under a discovery item and placed in a NAS group, exposed to the
 * platform as storage, as a source item and as a hierarchy node. Its parent is the discovery item,
 * and both accessibility and state defer to that item, so a share needs one attached before those
 * methods are called. Most Storage metrics are fixed zeros or nulls; only capacity is stored. The
 * path serves both as the UUID and as the seed of the licensed-unit key.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "NasFileShare")
@Table(name = "nas_FileShares")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NasFileShare implements Storage, SourceItem, Hierarchical, HasSize {
    public final static String COLUMN_TYPE = "ConnectionType";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Parent link; isAccessible and getState dereference it, so a null value makes both throw
     * NullPointerException.
     */
    @OneToOne
    @JoinColumn(name = "DiscoveryItemId")
    private NasDiscoveryItem discoveryItem;

    /**
     * Uses this class's own CONNECTION_TYPE enum, declared at the bottom, not the one nested in
     * NasDiscoveryItem.
     */
    @Basic
    @Column(name = COLUMN_TYPE, nullable = false)
    private CONNECTION_TYPE connectionType;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Path", nullable = false)
    private String path;

    /**
     * Size kept in a nullable column named FileSize; getCapacity turns null into 0.
     */
    @Basic
    @Column(name = "FileSize")
    private Long capacity;

    /**
     * Stored here, whereas NasDiscoveryItem derives its condition; it must be non-null for
     * isAccessible to work.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @ManyToOne
    @JoinColumn(name = "NasGroupId", nullable = false)
    private NasGroup nasGroup;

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

    public NasFileShare setId(Long id) {
        this.id = id;
        return this;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public NasFileShare setConnectionType(CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public NasFileShare setName(String name) {
        this.name = name;
        return this;
    }

    public NasDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public NasFileShare setDiscoveryItem(NasDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public String getPath() {
        return path;
    }

    public NasFileShare setPath(String path) {
        this.path = path;
        return this;
    }

    public NasGroup getNasGroup() {
        return nasGroup;
    }

    public NasFileShare setNasGroup(NasGroup nasGroup) {
        this.nasGroup = nasGroup;
        return this;
    }

    public NasFileShare setCapacity(Long capacity) {
        this.capacity = capacity;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NasFileShare setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public NasFileShare setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * Needs both this share's stored condition to be normal and the parent discovery item to be
     * accessible. A share under an item in ERROR state is therefore inaccessible even when its own
     * condition is NORMAL.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && discoveryItem.isAccessible();
    }

    /**
     * Builds a new identifier on each call from the NAS type, the FILE_SHARE name, the decimal
     * hash of the path, the display name and the inventory vid. String.hashCode depends only on
     * the characters, so the same path always yields the same key string; a null path throws
     * NullPointerException.
     */
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        return new LicensedUnitIdentifier(CommonConstants.HvType.NAS, NasConstants.TYPE.FILE_SHARE.name(), String.valueOf(path.hashCode()), getName(), InventoryTypeService.toVid(this));
    }

    /**
     * The share reports itself offline. The ratio, space and allocation figures below are fixed at
     * zero, and compression, deduplication, type name and location are null.
     */
    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public int getCompressionRatio() {
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public long getFreeSpace() {
        return 0;
    }

    @Override
    public long getConsumed() {
        return 0;
    }

    /**
     * Unboxes the stored size, mapping null to 0.
     */
    @Override
    public long getCapacity() {
        return capacity == null ? 0 : capacity;
    }

    @Override
    public long getAllocated() {
        return 0;
    }

    @Override
    public Storage.COMPRESSION getCompression() {
        return null;
    }

    @Override
    public Boolean getDeduplication() {
        return null;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getLocationName() {
        return null;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NAS;
    }

    /**
     * Delegates to the discovery item, which reports INACCESSIBLE when it has no state record.
     */
    @Override
    public Stateful.STATE getState() {
        return discoveryItem.getState();
    }

    /**
     * The path doubles as the UUID, so two shares with the same path get the same UUID.
     */
    @Override
    public String getUuid() {
        return path;
    }

    /**
     * KB figures are fixed at zero and are not derived from capacity.
     */
    @Override
    public Long getCapacityKb() {
        return 0L;
    }

    @Override
    public Long getAllocatedKb() {
        return 0L;
    }

    @Override
    public String toString() {
        return "NasFileShare{" +
                "type='" + connectionType + '\'' +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", capacity='" + capacity + '\'' +
                '}';
    }

    /**
     * Has the same constants as NasDiscoveryItem.CONNECTION_TYPE but is a separate type, so a
     * value of one cannot be assigned to the other directly.
     */
    public enum CONNECTION_TYPE { CIFS, NFS }
}
