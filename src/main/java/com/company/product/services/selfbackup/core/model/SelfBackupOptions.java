/*
 * JPA entity mapped to table SelfBackupOptions that stores the self-backup settings. These are a
 * repository-scope flag, a schedule string, retention, an encryption password id, a file-indexing
 * flag and two timestamps. The persistence layer reads and writes the fields directly
 * (AccessType.FIELD), and Hibernate keeps the entity in its second-level cache with read-write
 * concurrency. Setters return this for chaining.
 */
package com.company.product.services.selfbackup.core.model;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "SelfBackupOptions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SelfBackupOptions implements Identifiable {

    /**
     * These are names of Java fields, not columns, for use in property-based queries; renaming
     * updated or encryptionPasswordId means changing these constants too.
     */
    public static final String UPDATED_FIELD = "updated";
    public static final String CREDENTIAL_ID_FIELD = "encryptionPasswordId";

    /**
     * The database identity column generates the id, so it stays null until the entity is
     * inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * AllRepositories and IncludeFileIndexingData are non-null columns, so both wrappers must be
     * set before the entity is persisted.
     */
    @Basic
    @Column(name = "AllRepositories", nullable = false)
    private Boolean allRepositories;

    @Basic
    @Column(name = "Schedule", nullable = false)
    private String schedule;

    /**
     * Retention is nullable, so getRetention may return null and callers unboxing it to int must
     * check first.
     */
    @Basic
    @Column(name = "Retention", nullable = true)
    private Integer retention;

    @Basic
    @Column(name = "EncryptionPasswordId", nullable = true)
    private Long encryptionPasswordId;

    /**
     * The Joda DateTime is persisted as a millisecond long through the custom Hibernate type named
     * here; lastScheduledRunAttempt uses the same type.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "LastScheduledRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledRunAttempt;

    @Basic
    @Column(name = "IncludeFileIndexingData", nullable = false)
    private Boolean includeFileIndexingData;


    public Boolean getAllRepositories() {
        return allRepositories;
    }

    public SelfBackupOptions setAllRepositories(Boolean allRepositories) {
        this.allRepositories = allRepositories;
        return this;
    }

    public String getSchedule() {
        return schedule;
    }

    public SelfBackupOptions setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public Integer getRetention() {
        return retention;
    }

    public SelfBackupOptions setRetention(Integer retention) {
        this.retention = retention;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Uses the id as the display name; on an instance not yet inserted the id is null and this
     * throws NullPointerException.
     */
    @Override
    public String getName() {
        return id.toString();
    }

    public DateTime getUpdated() {
        return updated;
    }

    public SelfBackupOptions setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getLastScheduledRunAttempt() {
        return lastScheduledRunAttempt;
    }

    public SelfBackupOptions setLastScheduledRunAttempt(DateTime lastScheduledRunAttempt) {
        this.lastScheduledRunAttempt = lastScheduledRunAttempt;
        return this;
    }

    public Long getEncryptionPasswordId() {
        return encryptionPasswordId;
    }

    public SelfBackupOptions setEncryptionPasswordId(Long encryptionPasswordId) {
        this.encryptionPasswordId = encryptionPasswordId;
        return this;
    }

    public Boolean getIncludeFileIndexingData() {
        return includeFileIndexingData;
    }

    public SelfBackupOptions setIncludeFileIndexingData(Boolean includeFileIndexingData) {
        this.includeFileIndexingData = includeFileIndexingData;
        return this;
    }
}
