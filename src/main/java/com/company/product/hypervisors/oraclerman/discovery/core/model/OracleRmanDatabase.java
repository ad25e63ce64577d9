/*
 * Persistent model of one Oracle database found under a discovery item. The database belongs to a
 * database group and owns its backup savepoints, which are kept newest first. The entity plugs
 * into the shared hierarchy through getParent, getCondition and isAccessible. It also reports its
 * size, one licensing identifier, and version support for the unsupported-version tracking.
 * Setters return this so calls can be chained, except setCondition, which is void.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "OracleRmanDatabase")
@Table(name = "oraclerman_Databases")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDatabase implements Identifiable, Hierarchical, HasSize, IdentifiableUuid, SourceItem,
        UnsupportedChildVersionTrackingAware, UnsupportedVersionTrackingAware {

    /**
     * These strings match the field names discoveryItem and oracleRmanDatabaseGroup, so queries
     * can refer to those associations by name.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_GROUP = "oracleRmanDatabaseGroup";

    public enum STATE {
        UNKNOWN, CLOSED, STARTED, MOUNTED, OPENED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Lazy and nullable, so a database row can exist without a discovery item; isAccessible and
     * getParent both allow for null here.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private OracleRmanDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "DatabaseName", nullable = false)
    private String databaseName;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @ManyToOne
    @JoinColumn(name = "OracleRmanDatabaseGroupId", nullable = false)
    private OracleRmanDatabaseGroup oracleRmanDatabaseGroup;

    /**
     * Cascade ALL with orphanRemoval means a savepoint dropped from this list is deleted with it.
     * The descending ScnTime order puts the newest savepoint at index 0, which getLastSavepoint
     * relies on.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "database")
    @OrderBy(clause = "ScnTime DESC")
    private List<OracleRmanDatabaseSavepoint> savepoints;

    /**
     * Stored as a long of epoch milliseconds through the custom Hibernate type, as is updated.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "Timezone", nullable = true)
    private String timezone;

    @Override
    public Long getId() {
        return id;
    }

    public OracleRmanDatabase setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public OracleRmanDatabase setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public OracleRmanDatabase setName(String name) {
        this.name = name;
        return this;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public OracleRmanDatabase setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public OracleRmanDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public OracleRmanDatabase setDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public OracleRmanDatabaseGroup getOracleRmanDatabaseGroup() {
        return oracleRmanDatabaseGroup;
    }

    public OracleRmanDatabase setOracleRmanDatabaseGroup(OracleRmanDatabaseGroup OracleRmanDatabaseGroup) {
        this.oracleRmanDatabaseGroup = OracleRmanDatabaseGroup;
        return this;
    }

    public List<OracleRmanDatabaseSavepoint> getSavepoints() {
        return savepoints;
    }

    public OracleRmanDatabase setSavepoints(List<OracleRmanDatabaseSavepoint> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    /**
     * Calls size() on the list directly, so the savepoints must be set or loaded before this is
     * called. An empty list gives false.
     */
    public boolean hasSavepoint() {
        return getSavepoints().size() > 0;
    }

    /**
     * Stops at the first savepoint whose level is 0. An empty list gives false.
     */
    public boolean hasFullSavepoint() {
        for (OracleRmanDatabaseSavepoint savepoint : this.getSavepoints()) {
            if (savepoint.isFullSavepoint()) {
                return true;
            }
        }
        return false;
    }

    public DateTime getAdded() {
        return added;
    }

    public OracleRmanDatabase setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public OracleRmanDatabase setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getSize() {
        return size;
    }

    /**
     * The same size value is reported as the capacity in KB.
     */
    @Override
    public Long getCapacityKb() {
        return size;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocated space is never tracked here; the NO_DATA marker is returned, widened to long.
        return (long) CommonConstants.NO_DATA;
    }

    public OracleRmanDatabase setSize(Long size) {
        this.size = size;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public OracleRmanDatabase setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public OracleRmanDatabase setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // The discovery item is the parent, not the group. The result is null when no item is
        // attached.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // All three checks must pass, and the condition is checked first. A NORMAL database with a
        // null item gives false. A null condition would fail on the isNormal call.
        return getCondition().isNormal() && discoveryItem != null && discoveryItem.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public STATE getState() {
        return state;
    }

    public boolean isDatabaseOpen() {
        // The constant-first equals makes a null state count as not open.
        return STATE.OPENED.equals(state);
    }

    public OracleRmanDatabase setState(STATE state) {
        this.state = state;
        return this;
    }

    public OracleRmanDatabaseSavepoint getLastSavepoint() {
        // Returns null for a null or empty list. Otherwise it returns element 0, which under the
        // ScnTime DESC ordering is the savepoint with the latest SCN time.
        return (savepoints == null || savepoints.size() == 0) ? null : savepoints.get(0);
    }

    /**
     * Builds a new set on each call holding exactly one identifier, made from this database's
     * uuid, name and inventory vid.
     */
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        Set<LicensedUnitIdentifier> licensedUnitIdentifiers = new HashSet<>();
        licensedUnitIdentifiers.add(
                new LicensedUnitIdentifier(CommonConstants.HvType.ORACLERMAN,
                        OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.name(),
                        getUuid(), getName(), InventoryTypeService.toVid(this)));
        return licensedUnitIdentifiers;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.ORACLERMAN;
    }

    /**
     * The database checks its own version. There is no second item to check, so getSecondItemCheck
     * gives null and hasChildItem gives false.
     */
    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        return this;
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return null;
    }

    @Override
    public boolean isUnsupported() {
        // Unsupported only when the version is above the maximum supported database version, as
        // decided by OracleRmanUtils.
        return OracleRmanUtils.isAboveMaximumSupportedDatabaseVersion(getVersion());
    }

    @Override
    public String getTrackingKey() {
        // The raw version string keys the tracking, so databases with the same version share a
        // key. The key may be null.
        return getVersion();
    }

    @Override
    public boolean hasChildItem() {
        return false;
    }

    @Override
    public String toString() {
        // Prints only name and size, so logging the entity never touches the lazy associations.
        return "OracleRmanDatabase{" +
                "name='" + name + '\'' +
                ", size='" + size + '\'' +
                '}';
    }
}
