/*
 * Persists the Oracle RMAN deployment record of a remote node as a JPA entity linked many-to-many
 * to discovery items through a join table. Adding and removing items compares by id, so a list
 * built only through addDiscoveryItem holds one entry per id.
 */
package com.company.product.hypervisors.oraclerman.transporter.core.model;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "oraclerman_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDeploymentInfo implements Identifiable {

    /**
     * Set by the database identity column, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Only refresh cascades, and the list loads lazily; persisting or removing this record does
     * not persist or remove the discovery items.
     */
    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(name = "oraclerman_RemoteNodesDeploymentInfoDiscoveryItems", joinColumns = @JoinColumn(name = "Id"), inverseJoinColumns = @JoinColumn(name = "DiscoveryItemId"))
    private List<OracleRmanDiscoveryItem> discoveryItems;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // No name is kept for this entity, so getName always returns null.
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<OracleRmanDiscoveryItem> getDiscoveryItems() {
        return discoveryItems;
    }

    /**
     * Creates the list on first use and skips an id already present: with ids [3, 5], adding 5
     * changes nothing and adding 7 gives [3, 5, 7].
     */
    public OracleRmanDeploymentInfo addDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        if (discoveryItems == null) {
            discoveryItems = new ArrayList<>();
        }
        if (!contains(discoveryItems, discoveryItem)) {
            discoveryItems.add(discoveryItem);
        }
        return this;
    }

    private static boolean contains(List<OracleRmanDiscoveryItem> discoveryItems, OracleRmanDiscoveryItem discoveryItem) {
        for (OracleRmanDiscoveryItem di : discoveryItems) {
            if (di.getId().equals(discoveryItem.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for a null item or a list never created; otherwise removes only the first entry
     * with a matching id, so [3, 5] minus 5 gives [3].
     */
    public void removeDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        if (discoveryItem == null || discoveryItems == null) {
            return;
        }
        remove(discoveryItems, discoveryItem);
    }

    private static void remove(List<OracleRmanDiscoveryItem> discoveryItems, OracleRmanDiscoveryItem candidate) {
        Iterator<OracleRmanDiscoveryItem> iterator = discoveryItems.iterator();
        while (iterator.hasNext()) {
            OracleRmanDiscoveryItem discoveryItem = iterator.next();
            if (discoveryItem.getId().equals(candidate.getId())) {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Prints only the id, so it never reads the lazily loaded discovery items.
        return "OracleRmanDeploymentInfo{" +
                "id=" + id +
                "}";
    }
}
