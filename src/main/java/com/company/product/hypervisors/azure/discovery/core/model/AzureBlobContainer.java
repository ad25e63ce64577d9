/*
 * Maps one row of azure_BlobContainer, a storage container found under an AzureDiscoveryItem, as a
 * Hibernate entity that is cached read-write and read through its fields. Lombok supplies chained
 * getters and setters for the plain columns, while the interface methods are written out by hand.
 * The container takes its place in the hierarchy from its discovery item: getParent returns that
 * item, and isAccessible combines the container's own condition with the item's accessibility.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name ="azure_BlobContainer")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class AzureBlobContainer implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AzureDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Loaded lazily, so reaching the parent through getParent or isAccessible needs an open
     * session unless the item was already initialized; every container must reference an item,
     * since the join column is non-null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private AzureDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Url", nullable = false)
    private String url;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Metadata", nullable = true)
    private String metadata;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "SupportObjectLock", nullable = false)
    private Boolean supportObjectLock;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;


    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Hierarchical getParent() {
        return getDiscoveryItem();
    }

    /**
     * Both parts must hold: a container with a normal condition under an item whose state is not
     * OK is still inaccessible. The condition must be set, because it is dereferenced directly.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public AzureDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this, so it chains like the setters that Lombok generates for the other fields.
     */
    public AzureBlobContainer setDiscoveryItem(AzureDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    /**
     * Persisted by ordinal, since the field carries no Enumerated mapping, so adding a constant
     * before the existing one would change the values already stored.
     */
    public enum TYPE {
        AZURE_BLOB_CONTAINER
    }
}
