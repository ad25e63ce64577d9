/*
 * Persists one OneDrive found by Microsoft 365 discovery as a cached JPA entity and exposes it to
 * inventory, sizing and licensing through its interfaces. getParent sets its place in the tree,
 * preferring the type group and falling back to the discovery item. isAccessible requires the
 * drive's own condition to be normal and its parent to be accessible. The two nested enums turn
 * Graph's text values into constants stored by ordinal. Byte-valued quota fields feed the KB
 * getters, and the owner fields decide whether the drive counts one user licence or none.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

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

import java.util.Collections;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import static com.company.product.utils.CollectionUtils.set;

/**
 * A OneDrive (user drive or a group's document library) found by Microsoft 365 discovery.
 */
@Entity
@Table(name = "office365_OneDrives")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OneDrive implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize {

    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_TYPE_GROUP = "office365TypeGroup";

    /**
     * Graph's drive types ("personal", "business", "documentLibrary"). Persisted by ordinal.
     */
    public enum DriveTypeEnum {
        /**
         * The stored ordinals are PERSONAL 0, BUSINESS 1 and DOCUMENT_LIBRARY 2, so new constants
         * go at the end. Each string is the Graph text that fromValue matches against.
         */
        PERSONAL("personal"),
        BUSINESS("business"),
        DOCUMENT_LIBRARY("documentLibrary");

        private final String value;

        DriveTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the Graph text, so OneDrive.toString prints driveType=documentLibrary rather
         * than the constant name.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Case-insensitive; null for null or unknown text.
         */
        public static DriveTypeEnum fromValue(String text) {
            if (text == null) {
                return null;
            }
            // Scans the three constants in order. For example, "DocumentLibrary" matches
            // DOCUMENT_LIBRARY, while "shared" falls through to null.
            for (DriveTypeEnum b : values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Graph's quota states ("normal", "nearing", "critical", "exceeded"). Persisted by ordinal.
     */
    public enum StorageStateEnum {
        /**
         * The StorageState column holds these ordinals, from NORMAL 0 to EXCEEDED 3.
         */
        NORMAL("normal"),
        NEARING("nearing"),
        CRITICAL("critical"),
        EXCEEDED("exceeded");

        private final String value;

        StorageStateEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Works like DriveTypeEnum.fromValue and ignores case: "Nearing" gives NEARING, while null
         * or unknown text gives null.
         */
        public static StorageStateEnum fromValue(String text) {
            if (text == null) {
                return null;
            }
            for (StorageStateEnum b : values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    /**
     * Null when the drive is not filed under a type group; getParent then returns the discovery
     * item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Office365TypeGroupId", nullable = true)
    private Office365TypeGroup office365TypeGroup;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Required. getUuid returns this same value, so the two identifiers cannot differ.
     */
    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    /**
     * Has no default here, unlike Office365TypeGroup. Callers must set it before saving, because
     * the column is not nullable, and before calling isAccessible, which dereferences it.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "DriveType")
    private DriveTypeEnum driveType;

    @Basic
    @Column(name = "StorageState")
    private StorageStateEnum storageState;

    @Basic
    @Column(name = "WebUrl", length = 2048)
    private String webUrl;

    /**
     * The size fields hold bytes, as the divisions by 1024 in getCapacityKb and getAllocatedKb
     * assume; each is null when unknown. Only usedSize and totalSize are read by this class.
     */
    @Basic
    @Column(name = "TotalSize")
    private Long totalSize;

    @Basic
    @Column(name = "UsedSize")
    private Long usedSize;

    @Basic
    @Column(name = "RemainingSize")
    private Long remainingSize;

    @Basic
    @Column(name = "DeletedSize")
    private Long deletedSize;

    /**
     * This id becomes the licensed unit's id. A null owner id means the drive counts no licence.
     */
    @Basic
    @Column(name = "OwnerId")
    private String ownerId;

    @Basic
    @Column(name = "OwnerName")
    private String ownerName;

    /**
     * GROUP marks a group's library, which counts no licence. Any other value, or null, leaves the
     * decision to ownerId and ignoreLicenseCounting.
     */
    @Basic
    @Column(name = "OwnerType")
    private Office365Constants.OWNER_TYPE ownerType;

    /**
     * A primitive, so it defaults to false and the column never holds null. When true,
     * getLicensedUnitIdentifiers returns an empty set.
     */
    @Basic
    @Column(name = "IgnoreLicenseCounting", nullable = false)
    private boolean ignoreLicenseCounting;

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

    public OneDrive setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public OneDrive setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public OneDrive setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public OneDrive setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public OneDrive setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    @Override
    public String getUuid() {
        return guid;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public DriveTypeEnum getDriveType() {
        return driveType;
    }

    public OneDrive setDriveType(DriveTypeEnum driveType) {
        this.driveType = driveType;
        return this;
    }

    public StorageStateEnum getStorageState() {
        return storageState;
    }

    public OneDrive setStorageState(StorageStateEnum storageState) {
        this.storageState = storageState;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public OneDrive setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public OneDrive setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
        return this;
    }

    public Long getUsedSize() {
        return usedSize;
    }

    public OneDrive setUsedSize(Long usedSize) {
        this.usedSize = usedSize;
        return this;
    }

    public Long getRemainingSize() {
        return remainingSize;
    }

    public OneDrive setRemainingSize(Long remainingSize) {
        this.remainingSize = remainingSize;
        return this;
    }

    public Long getDeletedSize() {
        return deletedSize;
    }

    public OneDrive setDeletedSize(Long deletedSize) {
        this.deletedSize = deletedSize;
        return this;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public OneDrive setOwnerId(String ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public OneDrive setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public Office365Constants.OWNER_TYPE getOwnerType() {
        return ownerType;
    }

    public OneDrive setOwnerType(Office365Constants.OWNER_TYPE ownerType) {
        this.ownerType = ownerType;
        return this;
    }

    public boolean isIgnoreLicenseCounting() {
        return ignoreLicenseCounting;
    }

    public OneDrive setIgnoreLicenseCounting(boolean ignoreLicenseCounting) {
        this.ignoreLicenseCounting = ignoreLicenseCounting;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public OneDrive setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public OneDrive setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Under its type group, or directly under the discovery item.
     */
    @Override
    public Hierarchical getParent() {
        return office365TypeGroup != null ? office365TypeGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Checks the drive's own condition first, then recurses through the type group chain to
        // the discovery item. A drive whose condition is not normal is inaccessible whatever its
        // parent reports.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    /**
     * Used bytes in whole KB; 0 when unknown.
     */
    @Override
    public Long getCapacityKb() {
        // Integer division truncates: 1536 used bytes give 1 KB, and 1023 give 0.
        return usedSize == null ? 0L : usedSize / 1024;
    }

    @Override
    public Long getAllocatedKb() {
        // Unlike capacity, an unknown total reports CommonConstants.NO_DATA rather than 0. A known
        // total of 1073741824 bytes gives 1048576 KB.
        return totalSize == null ? (long) CommonConstants.NO_DATA : totalSize / 1024;
    }

    /**
     * A user's drive counts its owner once; a group's library and drives flagged to skip counting
     * count nobody.
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // GROUP.equals(ownerType) tolerates a null owner type, so a drive with no owner type still
        // counts when it has an owner id. A missing owner id ends counting because the unit needs
        // an id.
        if (Office365Constants.OWNER_TYPE.GROUP.equals(ownerType) || ignoreLicenseCounting || ownerId == null) {
            return Collections.emptySet();
        }
        // Builds one user unit keyed by the owner id. Its display name falls back to the drive
        // name when no owner name is stored, and it carries InventoryTypeService.toVid(this) for
        // this drive.
        return set(new LicensedUnitIdentifier(
                CommonConstants.HvType.OFFICE365,
                Office365Constants.TYPE.OFFICE365_USER.name(),
                ownerId,
                ownerName != null ? ownerName : name,
                InventoryTypeService.toVid(this)));
    }

    @Override
    public String toString() {
        // Lists scalar fields only and leaves out the lazy discovery item and type group.
        return "OneDrive{id=" + id + ", name='" + name + "', guid='" + guid + "', condition=" + condition
                + ", driveType=" + driveType + ", storageState=" + storageState + ", webUrl='" + webUrl
                + "', totalSize=" + totalSize + ", usedSize=" + usedSize + ", ownerId='" + ownerId
                + "', ownerType=" + ownerType + '}';
    }
}
