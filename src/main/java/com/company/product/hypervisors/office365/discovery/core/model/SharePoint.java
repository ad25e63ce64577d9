/*
 * Persists one SharePoint site as a cached JPA entity, linked to its discovery item, an optional
 * type group and, for subsites, the top-level and direct parent sites. getParent builds the tree
 * from those links in priority order: parent site, then type group, then discovery item.
 * isAccessible walks that same chain upward. Members live in one colon-joined column that
 * getMembers splits and setMembers joins. getLicensedUnitIdentifiers turns each member into a user
 * licence unit unless the site is group-owned, and size feeds capacity only.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A SharePoint site found by Microsoft 365 discovery. A top-level site (site collection) has no
 * top-level site of its own; a subsite points at its top-level site and at its direct parent.
 * Top-level sites hang under a type group, subsites under their parent site.
 */
@Entity
@Table(name = "office365_SharePoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SharePoint implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize {

    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_TYPE_GROUP = "office365TypeGroup";
    public static final String COLUMN_TOP_LEVEL_SITE = "topLevelSite";
    public static final String COLUMN_PARENT_SITE = "parentSite";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Office365TypeGroupId", nullable = true)
    private Office365TypeGroup office365TypeGroup;

    /**
     * Null for a site collection. getParent never reads it, so only parentSite places a subsite in
     * the tree.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TopLevelSiteId", nullable = true)
    private SharePoint topLevelSite;

    /**
     * When set, it outranks the type group in getParent, so a subsite nests under this site even
     * if it also has a type group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentSiteId", nullable = true)
    private SharePoint parentSite;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /** Graph's composite site id ("host,siteId,webId"). */
    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    @Basic
    @Column(name = "SiteId")
    private String siteId;

    @Basic
    @Column(name = "WebId")
    private String webId;

    @Basic
    @Column(name = "SiteUrl", length = 2048)
    private String siteUrl;

    @Basic
    @Column(name = "DriveId")
    private String driveId;

    /**
     * Holds bytes, as getCapacityKb divides by 1024; a null size reads as 0 KB.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    /**
     * Has no default, so callers must set it before saving, because the column is not nullable,
     * and before isAccessible dereferences it.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * GROUP suppresses licence counting for this site; null or any other value lets members count.
     */
    @Basic
    @Column(name = "OwnerType")
    private Office365Constants.OWNER_TYPE ownerType;

    /** Licence-counting member ids, joined by ":". */
    @Basic
    @Column(name = "Members", length = 65535)
    private String members;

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

    public SharePoint setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public SharePoint setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public SharePoint setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    public SharePoint getTopLevelSite() {
        return topLevelSite;
    }

    public SharePoint setTopLevelSite(SharePoint topLevelSite) {
        this.topLevelSite = topLevelSite;
        return this;
    }

    public SharePoint getParentSite() {
        return parentSite;
    }

    public SharePoint setParentSite(SharePoint parentSite) {
        this.parentSite = parentSite;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public SharePoint setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public SharePoint setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    @Override
    public String getUuid() {
        return guid;
    }

    public String getSiteId() {
        return siteId;
    }

    public SharePoint setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public String getWebId() {
        return webId;
    }

    public SharePoint setWebId(String webId) {
        this.webId = webId;
        return this;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public SharePoint setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
        return this;
    }

    public String getDriveId() {
        return driveId;
    }

    public SharePoint setDriveId(String driveId) {
        this.driveId = driveId;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public SharePoint setSize(Long size) {
        this.size = size;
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

    public Office365Constants.OWNER_TYPE getOwnerType() {
        return ownerType;
    }

    public SharePoint setOwnerType(Office365Constants.OWNER_TYPE ownerType) {
        this.ownerType = ownerType;
        return this;
    }

    /**
     * Null or "" give an empty list; empty tokens are dropped.
     */
    public List<String> getMembers() {
        // For example, "u1::u2:" gives [u1, u2]. Arrays.asList returns a fixed-size list, so
        // callers cannot add or remove entries through it and must use setMembers instead.
        return members != null && !members.isEmpty() ? Arrays.asList(StringUtils.split(members, ":"))
                : Collections.emptyList();
    }

    public SharePoint setMembers(Collection<String> members) {
        // Null or empty input stores "", which getMembers reads back as an empty list. The input
        // [u1, u2] stores "u1:u2".
        this.members = members == null || members.isEmpty() ? "" : StringUtils.join(members.iterator(), ":");
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public SharePoint setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public SharePoint setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * A subsite hangs under its parent site, a top-level site under its type group (or the
     * discovery item when it has none).
     */
    @Override
    public Hierarchical getParent() {
        if (parentSite != null) {
            return parentSite;
        }
        return office365TypeGroup != null ? office365TypeGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Requires the site's own condition to be normal and its chosen parent to be accessible.
        // For a subsite this recurses through each ancestor site before reaching the type group or
        // discovery item.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    @Override
    public Long getCapacityKb() {
        // Division truncates: 2047 bytes report 1 KB, and a null size reports 0.
        return size == null ? 0L : size / 1024;
    }

    @Override
    public Long getAllocatedKb() {
        // The entity holds no quota field, so allocation is always reported as NO_DATA.
        return (long) CommonConstants.NO_DATA;
    }

    /**
     * One user unit per stored member; group-owned sites count nobody (their members are
     * counted through the group's other objects).
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Returns a new mutable HashSet in both branches, unlike OneDrive, which returns
        // Collections.emptySet().
        Set<LicensedUnitIdentifier> result = new HashSet<>();
        // A null owner type is not GROUP, so such a site still counts its members.
        if (Office365Constants.OWNER_TYPE.GROUP.equals(ownerType)) {
            return result;
        }
        // Each member id serves as both the unit's id and its display name, since no names are
        // stored. With members "u1:u2" the set gets two units, each carrying this site's vid.
        for (String member : getMembers()) {
            result.add(new LicensedUnitIdentifier(CommonConstants.HvType.OFFICE365,
                    Office365Constants.TYPE.OFFICE365_USER.name(),
                    member,
                    member,
                    InventoryTypeService.toVid(this)));
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints scalar fields only and leaves out the lazy discovery item, type group and site
        // links.
        return "SharePoint{id=" + id + ", name='" + name + "', guid='" + guid + "', siteUrl='" + siteUrl
                + "', condition=" + condition + ", ownerType=" + ownerType + '}';
    }
}
