/*
 * JPA entity for a NetApp volume found by discovery. It is keyed by a generated id and holds the
 * identifier reported by the storage API, its name, its state, its snapshot count and the
 * discovery item it belongs to.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Setter
@Getter
@ToString
@Accessors(chain=true)
@Entity(name = "netapp_Volumes")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NetAppVolume implements Identifiable{

    /**
     * Attribute name for queries that select volumes by their discovery item.
     */
    public static final String DISCOVERY_ITEM_COLUMN = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column (name = "ApiVolumeId", nullable = false)
    private String apiVolumeId;

    @Column(name = "Name", nullable = false)
    private String name;

    @OneToOne (fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId")
    private NetAppDiscoveryItem discoveryItem;

    /**
     * Defaults to 0 so that a volume built without a count still satisfies the non-null column.
     */
    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;

    @Column(name = "State")
    private String state;

}
