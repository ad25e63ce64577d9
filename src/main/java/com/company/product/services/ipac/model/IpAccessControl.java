/*
 * Maps one IP access control entry to the IpAccessControl table as a JPA entity: an address, its
 * subnet mask and a description. JPA reads and writes the fields directly, and Hibernate may keep
 * rows in its read-write second-level cache. The setters for the three data columns return the
 * entity for chaining; setId does not.
 */
package com.company.product.services.ipac.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "IpAccessControl")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class IpAccessControl implements Identifiable {

    /**
     * Holds the Java field name ipAddress, not the column name IpAddress, so it fits
     * property-based queries.
     */
    public static final String IP_ADDRESS = "ipAddress";

    public enum CATEGORY {
        ACTIVE_DIRECT_CONNECT
    }

    /**
     * The database identity column assigns the id on insert, so it is null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "IpAddress", nullable = false)
    private String ipAddress;

    @Basic
    @Column(name = "SubnetMask", nullable = false)
    private String subnetMask;

    /**
     * The column definition applies only where the schema is generated from this mapping: it gives
     * the column an empty-string default, while nullable = false still forbids null.
     */
    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String description;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Always null; the entity has no name of its own.
     */
    @Override
    public String getName() {
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public IpAccessControl setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public IpAccessControl setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public IpAccessControl setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Prints all four mapped fields, with nulls shown as null.
     */
    @Override
    public String toString() {
        return "IpAccessControl{" +
                "id=" + id +
                ", ipAddress='" + ipAddress + '\'' +
                ", subnetMask='" + subnetMask + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
