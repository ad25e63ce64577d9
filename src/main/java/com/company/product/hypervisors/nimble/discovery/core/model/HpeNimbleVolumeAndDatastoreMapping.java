/*
 * Links a datastore to a volume by storing both ids as plain Long columns rather than entity
 * relations, so neither side is loaded or cascaded through this row. The COLUMN_ constants hold
 * the Java field names, not the database column names; for example, "nimbleVolumeId" matches the
 * field and not the column NimbleVolumeId.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "hpenimble_Volume_Datastore_Mapping")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
public class HpeNimbleVolumeAndDatastoreMapping {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATASTORE_ID = "datastoreId";
    public static final String COLUMN_VOLUME_ID = "nimbleVolumeId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "DatastoreId", nullable = false)
    private Long datastoreId;

    @Column(name = "NimbleVolumeId", nullable = false)
    private Long nimbleVolumeId;
}
