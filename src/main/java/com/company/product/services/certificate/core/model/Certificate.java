/*
 * JPA entity for the "Certificates" table. It holds a named certificate as a binary column, with
 * an optional description, a password stored through the custom Hibernate type EncryptedString,
 * and added and updated timestamps. Hibernate reads and writes the fields directly because access
 * is FIELD, and the entity sits in the second-level cache with READ_WRITE concurrency. Lombok
 * generates a getter for each field and chainable setters, so calls like
 * setName(..).setDescription(..) can be strung together.
 */
package com.company.product.services.certificate.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

/**
 * Basic certificate model.
 */
@Entity
@Table(name = "Certificates")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter
@Accessors(chain = true)
public class Certificate implements Identifiable {

    /**
     * The database assigns this on insert because of IDENTITY generation, so it stays null until
     * the entity is persisted.
     */
    @Getter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Getter
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Getter
    @Basic
    @Column(name = "Description")
    private String description;

    /**
     * Mapped as a LOB with a column length of 1000000 and fetched eagerly, so every load of the
     * entity pulls the full byte array. It cannot be null on save.
     */
    @Getter
    @Lob
    @Basic(fetch = FetchType.EAGER)
    @org.hibernate.annotations.Type(type = "binary")
    @Column(name = "Certificate", length = 1000000, nullable = false)
    private byte[] certificate;

    @Getter
    @Basic
    @Column(name = "Password")
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * Goes through the custom PersistentDateTimeAsMillisLong type, and the shown code never sets
     * it automatically.
     */
    @Getter
    @Column(name = "Added")
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Getter
    @Column(name = "Updated")
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only id, name and description appear here. The certificate bytes, password and
        // timestamps are left out of the output, and an unsaved entity prints id='null'.
        return "Certificate{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
