/*
 * Maps a Proxmox network to the proxmox_Networks table as a cached JPA entity that belongs to one
 * ProxmoxHost. The host is the network's parent in the hierarchy, and accessibility, the discovery
 * item and the host part of the display name all go through it. Added and Updated times are stored
 * as millisecond longs through a custom Hibernate type.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import static lombok.AccessLevel.PRIVATE;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;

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
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "ProxmoxNetwork")
@Table(name = "proxmox_Networks")
@Access(AccessType.FIELD)
@FieldDefaults(makeFinal = false, level = PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Network implements Hierarchical, DiscoveryItemAware<ProxmoxDiscoveryItem>, Net {

    /**
     * Attribute names for building queries on the uuid and host fields.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_HOST = "host";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;
    /**
     * Lazily loaded and required by its column. getParent, isAccessible and getDiscoveryItem all
     * read it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    ProxmoxHost host;
    @Basic
    @Column(name = "Name", nullable = false)
    String name;
    @Basic
    @Column(name = "uuid", nullable = false)
    String uuid;
    @Basic
    @Column(name = "Condition", nullable = false)
    CONDITION condition;
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        // Appends the host name in brackets when a host is set, so a network named net0 on host
        // pve1 shows as net0 (pve1). With no host, only the name is shown.
        return host == null ? name : name + " (" + host.getName() + ")";
    }

    @Override
    public boolean isAccessible() {
        // True only when this network's condition is normal and its host also reports itself
        // accessible, so a host that is not accessible makes every network under it inaccessible
        // too. Condition and host must both be non-null here.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical getParent() {
        return host;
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
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        // Has no column of its own: the discovery item is taken from the host. As a lazy JPA
        // association, reading the host may cause it to be loaded.
        return host.getDiscoveryItem();
    }

    @Override
    public String toString() {
        return "Network{" +
                "id=" + id + ", host=" + host + ", name='" + name + '\''
                + ", uuid='" + uuid + '\''
                + ", condition=" + condition + ", added=" + added + ", updated=" + updated + '}';
    }
}
