/*
 * Persists the settings of one backup repository maintenance activity, linked one-to-one to a
 * generic Activity through a non-null foreign key. It records which repository is affected, the
 * kind of maintenance from the nested TYPE enum, and an interrupt flag for space reclaim. Chained
 * setters return the entity, so a caller can fill every non-null column before saving.
 */
package com.company.product.services.activity.core.integration.repository.model;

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
@Table(name = "ActivityBackupRepoMaintenance")
public class ActivityBackupRepoMaintenance implements ActivitySpecific {

    /**
     * Holds the Java field name, not the column name "BackupRepositoryId", so it fits
     * attribute-based queries.
     */
    public static final String COLUMN_BACKUP_REPO_ID = "backupRepositoryId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "UUID", nullable = false)
    private String uuid;

    /**
     * Saving or deleting this row cascades to the linked Activity, which is loaded eagerly with
     * it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "BackupRepositoryId", nullable = false)
    private Long backupRepositoryId;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * The wrapper Boolean is declared non-null, so it must be set explicitly; leaving it null
     * fails the constraint on save.
     */
    @Basic
    @Column(name = "InterruptSpaceReclaim", nullable = false)
    private Boolean interruptSpaceReclaim;

    public enum TYPE {
        ATTACH, DETACH, SELF_HEAL, SPACE_RECLAIM, VERIFICATION
    }

    @Override
    public Long getId() {
        return id;
    }

    public ActivityBackupRepoMaintenance setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        // The id is assigned by IDENTITY only on insert, so on an unsaved instance it is null and
        // toString throws NullPointerException.
        return this.id.toString();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public ActivityBackupRepoMaintenance setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityBackupRepoMaintenance setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Long getBackupRepositoryId() {
        return backupRepositoryId;
    }

    public ActivityBackupRepoMaintenance setBackupRepositoryId(Long backupRepositoryId) {
        this.backupRepositoryId = backupRepositoryId;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public ActivityBackupRepoMaintenance setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public ActivityBackupRepoMaintenance setInterruptSpaceReclaim(Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }
}
