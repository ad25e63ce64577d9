/*
 * Holds a tenant's inventory data as two JSON strings, a working copy and a current one, with
 * added and updated times. Tenant links to it through an optional cascading one-to-one. Both JSON
 * columns go through the custom Hibernate type named on them and are otherwise opaque here. There
 * is no name column, so getName falls back to the id.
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = TenantInventoryReference.DB_TABLE_NAME)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TenantInventoryReference implements Identifiable {

    public static final String DB_TABLE_NAME = "TenantInventoryReferences";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    private Long id;

    /**
     * Separate column from jsonInventories: setting one never changes the other, so moving data
     * between them is left to callers.
     */
    @Basic
    @Column(name = "JsonInventoriesTemp")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String jsonInventoriesTemp;

    @Basic
    @Column(name = "JsonInventories")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String jsonInventories;

    /**
     * Neither timestamp is maintained by this class; callers must set both through the setters.
     */
    @Column(name = "Added")
    @Getter
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Getter
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    public TenantInventoryReference setId(final Long id) {
        this.id = id;
        return this;
    }

    /**
     * String.valueOf on a null Long gives the text "null", so an unsaved reference is named
     * "null"; id 42 gives "42".
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    public TenantInventoryReference setJsonInventories(final String jsonInventories) {
        this.jsonInventories = jsonInventories;
        return this;
    }

    public TenantInventoryReference setJsonInventoriesTemp(final String jsonInventoriesTemp) {
        this.jsonInventoriesTemp = jsonInventoriesTemp;
        return this;
    }

    public TenantInventoryReference setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public TenantInventoryReference setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

}
