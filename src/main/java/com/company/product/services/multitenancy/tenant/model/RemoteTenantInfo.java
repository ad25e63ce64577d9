/*
 * Persists a record in the RemoteTenantInfo table with a database-generated id, a StUuid string
 * and a last used address. Lombok generates the remaining getters and setters, and the
 * Identifiable contract is met by exposing the id also as a name.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "RemoteTenantInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
public class RemoteTenantInfo implements Identifiable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "StUuid")
    private String stUuid;

    @Basic
    @Column(name = "LastUsedAddress")
    private String lastUsedAddress;

    /**
     * Holds the Java attribute name of the stUuid field, not the StUuid column name.
     */
    public static String ST_UUID_FIELD = "stUuid";
    /**
     * Returns the id as text through String.valueOf, giving "42" for id 42 and the string "null"
     * before the entity is persisted.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }


    @Override
    public Long getId() {
        return id;
    }

}
