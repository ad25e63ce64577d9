/*
 * Persists a resource pool found under a Proxmox discovery item as a second-level-cached JPA
 * entity, with Lombok chained getters and setters. Its place in the hierarchy comes from the
 * owning discovery item: getParent wraps that reference through ObjectUtils.firstNonNull.
 * isAccessible combines the pool's own condition with the parent's accessibility, so the discovery
 * item must be loadable before that call can return true.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.utils.ObjectUtils;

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
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

@Entity
@Table(name = "proxmox_Pools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxPool implements Identifiable, Hierarchical, DiscoveryItemAware<ProxmoxDiscoveryItem> {

    /**
     * These string constants equal the entity's field names, so queries can name properties
     * without writing the names out by hand.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * This owner is required and is loaded lazily, so it is only fetched when first read, which
     * must happen while a persistence session can still load it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private ProxmoxDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Added and Updated go through a custom Hibernate type instead of a native timestamp mapping,
     * and both columns may be null.
     */
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Added")
    private DateTime added;

    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Updated")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAccessible() {
        // True only when this pool's condition is normal and its discovery item also reports
        // accessible. The condition is checked first, so a pool whose condition is not normal
        // never reads the lazy parent.
        return getCondition().isNormal() && getParent().isAccessible();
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
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(discoveryItem);
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    @Override
    public String toString() {
        return "ProxmoxStorage{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", condition=" + condition +
                '}';
    }
}
