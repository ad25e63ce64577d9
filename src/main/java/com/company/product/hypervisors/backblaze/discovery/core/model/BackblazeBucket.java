/*
 * Persists a bucket found under a Backblaze discovery item as a JPA entity, cached read-write by
 * Hibernate. In the hierarchy the bucket's parent is its discovery item. Whether the bucket is
 * accessible depends on its own condition and on that parent, so it counts as reachable only when
 * both allow it.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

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

@Setter @Getter
@Accessors(chain = true)
@Entity
@Table(name = "backblaze_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeBucket implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<BackblazeDiscoveryItem>
{
    /**
     * Matches the name of the discoveryItem field, so code that refers to the association by name
     * stays tied to it.
     */
    public static final String COLUMN_DISCOVERY = "discoveryItem";
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    /**
     * Loaded eagerly with every bucket, so getParent and isAccessible reach the discovery item
     * without another fetch; the join column is required, so each stored bucket has one.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private BackblazeDiscoveryItem discoveryItem;
    @Basic
    @Column(name = "Condition", nullable = true)
    private CONDITION condition;
    @Basic
    @Column(name = "SupportObjectLock", nullable = true)
    private Boolean supportObjectLock;
    /**
     * Stored as epoch milliseconds in a long column through the custom Hibernate type, as is
     * updated below.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent()
    {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A null condition counts as inaccessible. The checks run left to right and stop at the
        // first false, so the parent is consulted only when the bucket's own condition is normal.
        return condition != null && condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "Bucket{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
