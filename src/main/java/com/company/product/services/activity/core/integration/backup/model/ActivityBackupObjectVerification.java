/*
 * JPA entity, kept in Hibernate's read-write second-level cache, that records which backup object
 * one verification activity targets, alongside its generic Activity row. Setters return this, so
 * an instance can be built in one chained expression before persisting.
 */
package com.company.product.services.activity.core.integration.backup.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityBackupObjectVerification")
public class ActivityBackupObjectVerification implements ActivitySpecific {

    /**
     * Matches the Java field name backupObjectId rather than the capitalised column name, so it
     * suits attribute-based JPQL or criteria queries.
     */
    public static final String COLUMN_BACKUP_OBJECT_ID = "backupObjectId";

    /**
     * Assigned by the database identity column on insert, so it is null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "UUID", nullable = false)
    private String uuid;

    /**
     * Cascade ALL means persisting, merging or removing this entity applies the same operation to
     * the linked Activity, which is loaded eagerly with this row.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "BackupObjectId", nullable = false)
    private Long backupObjectId;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityBackupObjectVerification setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Uses the database id as the display name, so calling it on an unsaved entity throws
     * NullPointerException.
     */
    @Override
    public String getName() {
        return id.toString();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public ActivityBackupObjectVerification setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }


    public Activity getActivity() {
        return activity;
    }

    public ActivityBackupObjectVerification setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Long getBackupObjectId() {
        return backupObjectId;
    }

    public ActivityBackupObjectVerification setBackupObjectId(Long backupObjectId) {
        this.backupObjectId = backupObjectId;
        return this;
    }



}
