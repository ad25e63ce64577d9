/*
 * Persists a tag that belongs to one VmwareDiscoveryItem and is identified by its tagId string and
 * name. The discovery item serves as both the required owner and the Hierarchical parent.
 * cloneInstance and updateItem share the private update, which copies name, tagId and condition
 * and stamps the update time, leaving id, owner, added time and tenant vid untouched.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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

@Entity(name = "vmware_Tags")
@Table(name = "vmware_Tags")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Tag implements Identifiable, Hierarchical, CanAssignToTenant {

    /**
     * These hold the Java field names discoveryItem and tagId, not column names, for use where
     * attributes are named by string.
     */
    public static String                COLUMN_DISCOVERY_ITEM = "discoveryItem";
    public static String                COLUMN_TAG_ID         = "tagId";

    /**
     * No setter exists for id; only the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long                        id;

    @Basic
    @Column(name = "TagId", nullable = false)
    private String                      tagId;
    @Basic
    @Column(name = "Name", nullable = false)
    private String                      name;

    /**
     * Required by the schema and loaded lazily; cloneInstance leaves it null, so a clone needs
     * setDiscoveryItem before it is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VmwareDiscoveryItem         discoveryItem;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * added is set only by cloneInstance or setAdded; update never changes it.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime                    added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime                    updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String                      masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public String getTagId() {
        return tagId;
    }

    public Tag setTagId(String tagId) {
        this.tagId = tagId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Tag setName(String name) {
        this.name = name;
        return this;
    }

    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Tag setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Tag setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Tag setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // Returns the same lazy reference as getDiscoveryItem.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Looks only at this tag's own condition and, unlike a resource pool, does not ask its
        // parent.
        return condition.isNormal();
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
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Tag setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy gets the current time as added and the given tenant vid; update then fills
        // name, tagId, condition and updated.
        Tag tag = new Tag().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        tag.update(this);
        return tag;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException when handed anything other than a Tag.
        update((Tag) newItem);
        return this;
    }

    private void update(Tag tag) {
        // updated takes the current time rather than the source's value.
        setName(tag.getName())
                                  .setTagId(tag.getTagId())
                                  .setUpdated(DatetimeUtils.getCurrentDatetime());
        // setCondition returns void, so it is called outside the chain.
        setCondition(tag.getCondition());
    }

    @Override
    public String toString() {
        // Omits id, tagId, discoveryItem and the two timestamps, so printing does not load the
        // lazy discoveryItem.
        return "Tag{" +
               "name='" + name + '\'' +
               ", condition=" + condition +
               ", masterTenantVid='" + masterTenantVid + '\'' +
               '}';
    }
}
