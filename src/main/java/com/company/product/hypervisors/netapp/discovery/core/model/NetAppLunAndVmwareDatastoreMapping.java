/*
 * JPA entity linking one NetApp LUN to one VMware datastore id. It is cached read-write at second
 * level and has chainable setters. The mapping operation service finds, saves and deletes rows by
 * the attribute names that the constants below declare.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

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
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Сопоставление диска NetApp LUN и VMware Datastore.
 */
@Entity(name="netapp_Lun_Vmware_Datastores_Mapping")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain=true)
public class NetAppLunAndVmwareDatastoreMapping {

    /**
     * These are entity attribute names, not column names, and are passed to the generic resolver;
     * COLUMN_LUN_ID reaches into the joined LUN as lun.id.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATASTORE_ID = "datastoreId";
    public static final String COLUMN_LUN = "lun";
    public static final String COLUMN_LUN_ID = COLUMN_LUN + ".id";

    @Id
    @GeneratedValue (strategy= GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;


    @OneToOne (fetch = FetchType.EAGER)
    @JoinColumn (name = "LunId", nullable = false)
    private NetAppLun lun;

    /**
     * A plain id rather than a relation; the service looks up a single mapping per datastore by
     * this value.
     */
    @Column(name = "DatastoreId", nullable = false)
    private Long datastoreId;
}
