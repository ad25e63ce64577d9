/*
 * Maps one row of the Licenses table as a JPA entity read through its fields, held in Hibernate's
 * second-level cache in read-write mode. It stores the license uuid, active flag, work time, type,
 * raw license bytes and the time the license was added, and its setters return this for chaining.
 */
package com.company.product.services.licensing.license.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.IdentifiableUuid;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Access(AccessType.FIELD)
@Table(name = "Licenses")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class License implements IdentifiableUuid {

    /**
     * These strings equal the Java field names active and added, so renaming either field without
     * its constant breaks any lookup by property name.
     */
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_ADDED = "added";

    /**
     * The database identity column assigns this on insert, so it is null on a new instance until
     * the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false, unique = true)
    private String uuid;

    @Basic
    @Column(name = "Active", nullable = false)
    private Boolean active;

    @Basic
    @Column(name = "TimeWorked", nullable = false)
    private Long timeWorked;

    @Basic
    @Column(name = "Type", nullable = false)
    private LicensingConstants.TYPE type;

    /**
     * Nullable binary blob of up to 1,000,000 bytes, marked for lazy fetch; the getter and setter
     * pass the array itself, so changing its contents changes the entity.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "fullLicense", nullable = true, length = 1_000_000)
    private byte[] fullLicense;

    /**
     * Stored through a custom Hibernate type as a long count of milliseconds, not as a SQL
     * timestamp.
     */
    @Column(name = "Added")
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public Long getId() { return id; }

    /**
     * Uses the id as the name, so call it only after the entity is persisted; on an unsaved entity
     * id is null and toString throws NullPointerException.
     */
    @Override
    public String getName() {
        return id.toString();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public License setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public License setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public License setActive(Boolean active) {
        this.active = active;
        return this;
    }

    public LicensingConstants.TYPE getType() {
        return type;
    }

    public License setType(LicensingConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public byte[] getFullLicense() {
        return fullLicense;
    }

    public License setFullLicense(byte[] fullLicense) {
        this.fullLicense = fullLicense;
        return this;
    }

    public Long getTimeWorked() {
        return timeWorked;
    }

    public License setTimeWorked(Long timeWorked) {
        this.timeWorked = timeWorked;
        return this;
    }

    /**
     * Prints only uuid, type and added, leaving out the license bytes and the other fields.
     */
    @Override
    public String toString() {
        return "License{\n" +
                "uuid='" + uuid + '\'' + ",\n" +
                " type='" + type + '\'' + ",\n" +
                " added=" + added +
                '}';
    }

}
