/*
 * Maps one Exchange mail folder of an Office 365 mailbox to the office365_ExchangeFolders table
 * and keeps it in Hibernate's read-write second-level cache. Each folder belongs to a mailbox and
 * optionally to a parent folder. getParent walks that chain, so accessibility and the discovery
 * item are taken from above. Item counts and a condition are stored per folder, and getUuid
 * exposes folderId as the folder's identifier. Setters return this for chaining, except
 * setCondition, whose void signature comes from Hierarchical.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * Persistent model representing Office 365 mail folder
 *
 */
@Entity
@Table(name = "office365_ExchangeFolders")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ExchangeFolder implements Identifiable, Hierarchical, IdentifiableUuid, DiscoveryItemAware<Office365DiscoveryItem> {
    /**
     * These hold the Java field names mailbox, folder and size, not the database column names.
     * They match entity attribute names rather than SQL columns, so renaming a field means
     * updating the matching constant.
     */
    public static final String COLUMN_MAILBOX = "mailbox";
    public static final String COLUMN_PARENT_FOLDER = "folder";
    public static final String COLUMN_SIZE = "size";

    //--------------------------------------------------------------------

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required link to the owning mailbox, loaded lazily. getDiscoveryItem, isAccessible and
     * toString all go through it, so any of them may trigger a load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ExchangeMailboxId", nullable = false)
    private ExchangeMailbox mailbox;

    /**
     * Null marks a top-level folder sitting directly under the mailbox. Otherwise it points to the
     * parent folder, another row of this same entity.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ExchangeFolderId", nullable = true)
    private ExchangeFolder folder;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "FolderId", nullable = false)
    private String folderId;

    @Basic
    @Column(name = "ChildFolderCount", nullable = false)
    private Integer childFolderCount;

    @Basic
    @Column(name = "UnreadItemCount", nullable = false)
    private Integer unreadItemCount;

    @Basic
    @Column(name = "TotalItemCount", nullable = false)
    private Integer totalItemCount;

    /**
     * Deprecated, yet its column is non-null, so a value must still be set before insert.
     */
    @Basic
    @Deprecated
    @Column(name = "Size", nullable = false)
    private Long size;

    /**
     * Drives isAccessible: only a normal condition lets the folder count as accessible.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    //--------------------------------------------------------------------

    @Override //Identifiable
    public Long getId() {
        return id;
    }

    public ExchangeFolder setId(final Long id) {
        this.id = id;
        return this;
    }

    public ExchangeMailbox getMailbox() {
        return mailbox;
    }

    public ExchangeFolder setMailbox(final ExchangeMailbox mailbox) {
        this.mailbox = mailbox;
        return this;
    }

    @Override // DiscoveryItemAware
    public Office365DiscoveryItem getDiscoveryItem() {
        // Delegates to the mailbox, so it throws a NullPointerException if no mailbox has been set
        // yet.
        return mailbox.getDiscoveryItem();
    }

    @Override
    public String getName() {
        return name;
    }

    public ExchangeFolder setName(final String name) {
        this.name = name;
        return this;
    }

    public String getFolderId() {
        return folderId;
    }

    public ExchangeFolder setFolderId(final String folderId) {
        this.folderId = folderId;
        return this;
    }

    public Integer getChildFolderCount() {
        return childFolderCount;
    }

    public ExchangeFolder setChildFolderCount(Integer childFolderCount) {
        this.childFolderCount = childFolderCount;
        return this;
    }

    public Integer getUnreadItemCount() {
        return unreadItemCount;
    }

    public ExchangeFolder setUnreadItemCount(Integer unreadItemCount) {
        this.unreadItemCount = unreadItemCount;
        return this;
    }

    public Integer getTotalItemCount() {
        return totalItemCount;
    }

    public ExchangeFolder setTotalItemCount(Integer totalItemCount) {
        this.totalItemCount = totalItemCount;
        return this;
    }

    public ExchangeFolder getFolder() {
        return folder;
    }

    public ExchangeFolder setFolder(final ExchangeFolder folder) {
        this.folder = folder;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ExchangeFolder setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public ExchangeFolder setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public ExchangeFolder setSize(final Long size) {
        this.size = size;
        return this;
    }

    @Override // IdentifiableUuid
    public String getUuid() {
        // Returns folderId, not the numeric database id, so the UUID is the value stored in the
        // FolderId column.
        return folderId;
    }

    @Override // Hierarchical interface
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        // Folders chain upward through their parent folders and end at the mailbox, which is
        // itself Hierarchical. For a folder two levels deep, the chain runs parent folder, then
        // top-level folder, then mailbox.
        return folder == null ? mailbox : folder;
    }

    @Override
    public boolean isAccessible() {
        // A folder is accessible only if its own condition is normal and, recursively, every
        // ancestor up to and including the mailbox is accessible. The && short-circuits, so a
        // folder that is not normal never loads its parents. Example: a normal folder whose
        // top-level parent is not normal returns false.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    //--------------------------------------------------------------------

    @Override
    public String toString() {
        // Reads mailbox.getName(), so it needs a mailbox to be set and may load the lazy mailbox.
        // For the parent it prints only the name, so the output does not recurse up the chain.
        return "ExchangeFolder{\n" +
            "id=" + id +
            ",\n mailbox='" + mailbox.getName() + '\'' +
            ",\n name='" + name + '\'' +
            ",\n folderId='" + folderId + '\'' +
            ",\n childFolderCount='" + childFolderCount + '\'' +
            ",\n unreadItemCount='" + unreadItemCount + '\'' +
            ",\n totalItemCount='" + totalItemCount + '\'' +
            ",\n size='" + size + '\'' +
            ",\n condition=" + condition +
            ",\n folder='" + ((folder == null)? "" : folder.getName()) + '\'' +
            ",\n added=" + added +
            ",\n updated=" + updated +
            '}';
    }

    //--------------------------------------------------------------------
}
