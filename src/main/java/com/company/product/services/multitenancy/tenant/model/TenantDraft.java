/*
 * Persists a tenant that is still being prepared: a name, four JSON payloads for inventories,
 * repositories, new usernames and new emails, and the time it was added. The JSON columns are
 * opaque strings here; each is read and written through the custom Hibernate type named on it.
 * Values are read through Lombok getters and written through the chainable setters below.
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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = TenantDraft.TENANT_DRAFT_DB_TABLE_NAME)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TenantDraft implements Identifiable {

    public static final String TENANT_DRAFT_DB_TABLE_NAME = "TenantDrafts";

    /**
     * Equals the name of the added field below, so renaming that field requires changing this
     * string too.
     */
    public static final String ADDED_FIELD = "added";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    private Long id;

    /**
     * The only non-nullable column besides the generated id, so a draft without a name cannot be
     * flushed.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    private String name;

    /**
     * Nullable, like the other three JSON columns, so a draft can be saved with any payload still
     * unset.
     */
    @Basic
    @Column(name = "JsonInventories")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String jsonInventories;

    @Basic
    @Column(name = "JsonRepositories")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String jsonRepositories;

    @Basic
    @Column(name = "JsonNewUsernames")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String jsonNewUsernames;

    @Basic
    @Column(name = "JsonNewEmails")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String jsonNewEmails;

    /**
     * Not set automatically: unless setAdded is called, the row stores null.
     */
    @Getter
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    public TenantDraft setName(final String name) {
        this.name = name;
        return this;
    }

    public TenantDraft setJsonInventories(final String jsonInventories) {
        this.jsonInventories = jsonInventories;
        return this;
    }

    public TenantDraft setJsonRepositories(final String jsonRepositories) {
        this.jsonRepositories = jsonRepositories;
        return this;
    }

    public TenantDraft setJsonNewUsernames(final String jsonNewUsernames) {
        this.jsonNewUsernames = jsonNewUsernames;
        return this;
    }

    public TenantDraft setJsonNewEmails(final String jsonNewEmails) {
        this.jsonNewEmails = jsonNewEmails;
        return this;
    }

    public TenantDraft setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

}
