/*
 * JPA entity for the table TransporterPool, read and written through its fields and kept in
 * Hibernate's second-level cache with read-write concurrency. Lombok generates getters and
 * setters, and the setters return this so that calls chain.
 */
package com.company.product.services.transporterPool.core.model;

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
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A named group of transporters. A job may use a pool instead of single transporters; the hosts point at
 * their pool (TransporterHost.transporterPool), the pool does not list them.
 */
@Entity
@Table(name = "TransporterPool")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TransporterPool implements Identifiable {

    /**
     * Equals the name of the field below, for use as an attribute name in queries by name.
     */
    public static final String NAME_FIELD = "name";

    /**
     * Filled by the database identity column on insert, so a new pool has a null id until it is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column only forbids null; trimming and uniqueness are checked by the service, not by the
     * schema.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true, length = 4096)
    private String description;

    @Column(name = "Added", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Leaves out the added and updated times.
     */
    @Override
    public String toString() {
        return "TransporterPool{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
