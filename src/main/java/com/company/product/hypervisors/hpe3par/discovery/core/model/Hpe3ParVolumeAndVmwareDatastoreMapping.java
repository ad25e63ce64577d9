/*
 * Links one 3PAR volume to one VMware datastore id in a table of its own. The datastore is kept as
 * a bare id and not as a relation, while the volume is a joined entity loaded eagerly. The string
 * constants give property names for building queries on this entity.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "Hpe3ParVirtualLunVmwareDatastoreMapping")
@Table(name = "hpe3par_Volume_Vmware_Datastores_Mapping")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Hpe3ParVolumeAndVmwareDatastoreMapping {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATASTORE_ID = "datastoreId";
    public static final String COLUMN_VOLUME = "volume";
    /**
     * Property path through the volume relation to the volume's database id, used for filtering
     * mappings by volume.
     */
    public static final String COLUMN_VOLUME_ID = COLUMN_VOLUME + ".id";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Eager loading pulls in the volume and, through its own eager relation, the volume's
     * discovery item as well.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "VolumeId", nullable = false)
    private Hpe3ParVolume volume;

    /**
     * Plain numeric id with no foreign key mapping, so nothing here checks that the datastore
     * exists.
     */
    @Basic
    @Column(name = "DatastoreId", nullable = false)
    private Long datastoreId;

    public Long getId() {
        return id;
    }

    public Hpe3ParVolumeAndVmwareDatastoreMapping setId(Long id) {
        this.id = id;
        return this;
    }

    public Hpe3ParVolume getVolume() {
        return volume;
    }

    public Hpe3ParVolumeAndVmwareDatastoreMapping setVolume(final Hpe3ParVolume volume) {
        this.volume = volume;
        return this;
    }

    public Long getDatastoreId() {
        return datastoreId;
    }

    public Hpe3ParVolumeAndVmwareDatastoreMapping setDatastoreId(Long datastoreId) {
        this.datastoreId = datastoreId;
        return this;
    }

    @Override
    public String toString() {
        // Embeds the volume's full toString, which in turn includes its discovery item's name.
        return "Hpe3ParVirtualLunAndVmwareDatastoreMapping{" +
            "id=" + id +
            ", volume='" + volume.toString() + '\'' +
            ", datastoreId='" + datastoreId + '\'' +
            '}';
    }
}
