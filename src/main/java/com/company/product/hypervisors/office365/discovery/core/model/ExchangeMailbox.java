/*
 * Maps one discovered Office 365 Exchange mailbox to a row of the office365_ExchangeMailboxes
 * table, holding the user's directory attributes, the mailbox, user and owner classification, and
 * bookkeeping flags. Fluent setters fill it in and return the same instance. The interface methods
 * derive their answers from the stored fields: the hierarchy parent from the type group or
 * discovery item, accessibility from condition and parent, capacity from size, and licence units
 * from owner type, mailbox type and the ignore flag. Two nested enums turn text values into
 * constants, each with its own fallback for input that matches nothing.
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
import com.company.product.services.inventory.interfaces.HasDescription;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import static com.company.product.constants.CommonConstants.NO_DATA;
import static com.company.product.hypervisors.office365.constants.Office365Constants.OWNER_TYPE;
import static com.company.product.services.core.model.Hierarchical.CONDITION;
import static com.company.product.utils.CollectionUtils.set;
import static jakarta.persistence.FetchType.LAZY;
import static jakarta.persistence.GenerationType.IDENTITY;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;

/**
 * Field access means Hibernate reads and writes the fields directly, so accessor logic such as the
 * comma splitting in getBusinessPhones never affects what is stored. READ_WRITE places the entity
 * in the Hibernate second-level cache.
 */
@Entity
@Table(name = "office365_ExchangeMailboxes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ExchangeMailbox implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize, HasDescription {

    /**
     * These strings equal the Java field names discoveryItem, size, guid and office365TypeGroup,
     * not the column names, so renaming one of those fields means updating its constant too.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_TYPE_GROUP = "office365TypeGroup";

    // Normal Fields
    @Id
    @GeneratedValue(strategy = IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required and lazily loaded. getParent falls back to it when no type group is set, so
     * reaching it may need an open persistence session.
     */
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    /**
     * isAccessible calls isNormal on this value, so it must be set before accessibility is
     * checked; the column is declared non-null.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "GivenName", nullable = true)
    private String givenName;

    @Basic
    @Column(name = "JobTitle", nullable = true)
    private String jobTitle;

    @Basic
    @Column(name = "Mail", nullable = true)
    private String mail;

    @Basic
    @Column(name = "MobilePhone", nullable = true)
    private String mobilePhone;

    @Basic
    @Column(name = "OfficeLocation", nullable = true)
    private String officeLocation;

    @Basic
    @Column(name = "PreferredLanguage", nullable = true)
    private String preferredLanguage;

    @Basic
    @Column(name = "Surname", nullable = true)
    private String surname;

    @Basic
    @Column(name = "UserPrincipalName", nullable = false)
    private String userPrincipalName;

    /**
     * Holds every business phone joined into one comma-separated string; getBusinessPhones and
     * setBusinessPhones convert between it and a list.
     */
    @Basic
    @Column(name = "BusinessPhones", nullable = true)
    private String businessPhones;

    /**
     * Still a required column. getCapacityKb reads it, dividing by 1024, and treats null as zero.
     */
    @Basic
    @Deprecated
    @Column(name = "Size", nullable = false)
    private Long size;

    /**
     * Optional; when present it takes the place of discoveryItem as the parent returned by
     * getParent.
     */
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "Office365TypeGroupId", nullable = true)
    private Office365TypeGroup office365TypeGroup;

    // Internal Fields

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "HasLicense", nullable = false)
    private boolean hasLicense;

    @Basic
    @Column(name = "RestNotSupported", nullable = false)
    private boolean restNotSupported;

    @Basic
    @Column(name = "UserType", nullable = false)
    private USER_TYPE userType;

    @Basic
    @Column(name = "MailboxType", nullable = false)
    private MAILBOX_TYPE mailboxType;

    /**
     * Nullable. The licence check compares OWNER_TYPE.GROUP against it, so a null owner type
     * simply counts as not being a group.
     */
    @Basic
    @Column(name = "OwnerType", nullable = true)
    private Office365Constants.OWNER_TYPE ownerType;

    /**
     * When true, getLicensedUnitIdentifiers returns an empty set whatever the owner and mailbox
     * types are.
     */
    @Basic
    @Column(name = "IgnoreLicenseCounting", nullable = false)
    private boolean ignoreLicenseCounting;

    @Basic
    @Column(name = "HasNoMember", nullable = false)
    private boolean hasNoMember;

    @Override
    public String getDescription() {
        // The user principal name doubles as the description shown for this item.
        return getUserPrincipalName();
    }

    public enum TYPE {MICROSOFT_ACCOUNT, EXCHANGE}

    /**
     * Each constant carries the exact text used by fromValue and returned by toString and
     * getValue.
     */
    public enum USER_TYPE {
        MEMBER("Member"),
        GUEST("Guest");

        private String value;

        USER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Matching is exact and case-sensitive, and anything unmatched falls back to MEMBER,
         * including null. For example, "Guest" gives GUEST, but "guest" or null gives MEMBER.
         */
        public static USER_TYPE fromValue(String text) {
            for (USER_TYPE b : USER_TYPE.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return MEMBER;
        }
    }

    public enum MAILBOX_TYPE {
        UNKNOWN("unknown"),
        USER("user"),
        LINKED("linked"),
        SHARED("shared"),
        EQUIPMENT("equipment"),
        ROOM("room"),
        GROUP("group");

        private String value;

        MAILBOX_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Unlike USER_TYPE, null gives null and unmatched text gives UNKNOWN. Matching is
         * case-sensitive, so "shared" gives SHARED but "Shared" gives UNKNOWN.
         */
        public static MAILBOX_TYPE fromValue(String text) {
            if (text == null) {
                return null;
            }
            for (MAILBOX_TYPE b : MAILBOX_TYPE.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Setters return this so calls can be chained while a mailbox is built from discovery data.
     */
    public ExchangeMailbox setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public ExchangeMailbox setDiscoveryItem(final Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public ExchangeMailbox setGuid(final String guid) {
        this.guid = guid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public ExchangeMailbox setName(final String name) {
        this.name = name;
        return this;
    }

    public String getGivenName() {
        return givenName;
    }

    public ExchangeMailbox setGivenName(String givenName) {
        this.givenName = givenName;
        return this;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public ExchangeMailbox setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public String getMail() {
        return mail;
    }

    public ExchangeMailbox setMail(String mail) {
        this.mail = mail;
        return this;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public ExchangeMailbox setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
        return this;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public ExchangeMailbox setOfficeLocation(String officeLocation) {
        this.officeLocation = officeLocation;
        return this;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public ExchangeMailbox setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
        return this;
    }

    public String getSurname() {
        return surname;
    }

    public ExchangeMailbox setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public ExchangeMailbox setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
        return this;
    }

    /**
     * Splits the stored string back into a list, for example "111,,222" becomes ["111", "",
     * "222"]. A null column gives an immutable empty list.
     */
    public List<String> getBusinessPhones() {
        if (businessPhones == null) {
            return emptyList();
        }
        // The -1 limit keeps trailing empty entries, so "111," yields two elements rather than
        // one. The returned list is fixed-size, so adding to it throws.
        return asList(businessPhones.split(",", -1));
    }

    public ExchangeMailbox setBusinessPhones(List<String> businessPhones) {
        // String.join throws NullPointerException on a null list, so callers must pass a list,
        // which may be empty.
        this.businessPhones = String.join(",", businessPhones);
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    /**
     * Returns void rather than this because the signature comes from the overridden interface.
     */
    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Reuses the guid, so the UUID and getGuid always return the same value.
     */
    @Override
    public String getUuid() {
        return guid;
    }

    @Override
    public Hierarchical getParent() {
        // Returns the type group when one is set, otherwise the discovery item, so a mailbox filed
        // under a type group sits one level below it in the hierarchy.
        return office365TypeGroup != null ? office365TypeGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A mailbox is accessible only if its own condition is normal and its parent's check also
        // passes. Because the condition is tested first, the parent is loaded only for normal
        // mailboxes.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Licence units are skipped for group-owned mailboxes, shared mailboxes and mailboxes
        // flagged to be ignored. For example, a USER mailbox with no owner type and the flag false
        // passes all three checks.
        if (!(OWNER_TYPE.GROUP.equals(ownerType) || MAILBOX_TYPE.SHARED.equals(mailboxType) || isIgnoreLicenseCounting())) {
            // Produces exactly one OFFICE365_USER unit keyed by the guid, carrying the mailbox
            // name and an id built from this entity by InventoryTypeService.toVid.
            return set(
                new LicensedUnitIdentifier(
                    CommonConstants.HvType.OFFICE365,
                    Office365Constants.TYPE.OFFICE365_USER.name(),
                    String.valueOf(guid),
                    getName(),
                    InventoryTypeService.toVid(this)
                )
            );
        }
        return emptySet();
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public ExchangeMailbox setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ExchangeMailbox setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Narrows the interface return type to ExchangeMailbox so this setter can be chained with the
     * others.
     */
    @Override
    public ExchangeMailbox setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public ExchangeMailbox setSize(final Long size) {
        this.size = size;
        return this;
    }

    public boolean isHasLicense() {
        return hasLicense;
    }

    public ExchangeMailbox setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
        return this;
    }

    public boolean isRestNotSupported() {
        return restNotSupported;
    }

    public ExchangeMailbox setRestNotSupported(boolean restNotSupported) {
        this.restNotSupported = restNotSupported;
        return this;
    }

    public boolean isHasNoMember() {
        return hasNoMember;
    }

    public ExchangeMailbox setHasNoMember(boolean hasNoMember) {
        this.hasNoMember = hasNoMember;
        return this;
    }

    public USER_TYPE getUserType() {
        return userType;
    }

    public ExchangeMailbox setUserType(USER_TYPE userType) {
        this.userType = userType;
        return this;
    }

    public MAILBOX_TYPE getMailboxType() {
        return mailboxType;
    }

    public ExchangeMailbox setMailboxType(MAILBOX_TYPE mailboxType) {
        this.mailboxType = mailboxType;
        return this;
    }

    public OWNER_TYPE getOwnerType() {
        return ownerType;
    }

    public ExchangeMailbox setOwnerType(OWNER_TYPE ownerType) {
        this.ownerType = ownerType;
        return this;
    }

    public boolean isIgnoreLicenseCounting() {
        return ignoreLicenseCounting;
    }

    public ExchangeMailbox setIgnoreLicenseCounting(boolean ignoreLicenseCounting) {
        this.ignoreLicenseCounting = ignoreLicenseCounting;
        return this;
    }

    @Override
    public Long getCapacityKb() {
        // Integer division truncates, so a size of 3,000,000 gives 2929, and a size below 1024
        // gives 0, the same as a null size.
        return size == null ? 0L : size / 1024;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocation is not tracked for mailboxes, so this always reports the shared NO_DATA
        // marker as a long.
        return (long) NO_DATA;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    /**
     * Prints one field per line and leaves out the two lazy associations, so calling it does not
     * touch discoveryItem or office365TypeGroup. It also omits restNotSupported, userType,
     * ownerType and hasNoMember.
     */
    @Override
    public String toString() {
        return "ExchangeMailbox{" + "\n" +
            "id=" + id + ",\n" +
            " name='" + name + '\'' + ",\n" +
            " guid='" + guid + '\'' + ",\n" +
            " condition=" + condition + ",\n" +
            " givenName='" + givenName + '\'' + ",\n" +
            " jobTitle='" + jobTitle + '\'' + ",\n" +
            " mail='" + mail + '\'' + ",\n" +
            " mobilePhone='" + mobilePhone + '\'' + ",\n" +
            " officeLocation='" + officeLocation + '\'' + ",\n" +
            " preferredLanguage='" + preferredLanguage + '\'' + ",\n" +
            " surname='" + surname + '\'' + ",\n" +
            " userPrincipalName='" + userPrincipalName + '\'' + ",\n" +
            " businessPhones='" + businessPhones + '\'' + ",\n" +
            " size=" + size + "',\n" +
            " added=" + added + ",\n" +
            " updated=" + updated + ",\n" +
            " hasLicense=" + hasLicense + ",\n" +
            " mailboxType=" + mailboxType + ",\n" +
            " ignoreLicenseCounting=" + ignoreLicenseCounting +
            '}';
    }
}
