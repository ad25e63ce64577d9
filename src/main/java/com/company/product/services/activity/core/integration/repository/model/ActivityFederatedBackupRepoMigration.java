/*
 * Persists the state of one federated backup repository migration activity in the
 * ActivityBackupRepoMigration table, whose name differs from the class name. The row is linked
 * one-to-one to a generic Activity. It records the repository being migrated, an optional current
 * backup object and the total number of backup objects. Chained setters return the entity, so a
 * caller can fill every non-null column before the first save.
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
@Table(name = "ActivityBackupRepoMigration")
public class ActivityFederatedBackupRepoMigration implements ActivitySpecific {

    /**
     * IDENTITY generation leaves id null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "UUID", nullable = false)
    private String uuid;

    /**
     * Saving or deleting this row cascades to the linked Activity, which is fetched eagerly with
     * it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "BackupRepositoryId", nullable = false)
    private Long backupRepositoryId;

    /**
     * This is the only mapped column allowed to be null, so readers must handle a missing backup
     * object id.
     */
    @Basic
    @Column(name = "BackupObjectId", nullable = true)
    private Long backupObjectId;

    /**
     * This Integer is declared non-null, so it must be set before saving; the entity gives it no
     * default.
     */
    @Basic
    @Column(name = "TotalBackupObject", nullable = false)
    private Integer totalBackupObject;

    @Override
    public Long getId() {
        return this.id;
    }

    public ActivityFederatedBackupRepoMigration setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        // The name is derived from the generated id, so calling this before the first insert
        // throws NullPointerException.
        return this.id.toString();
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public ActivityFederatedBackupRepoMigration setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityFederatedBackupRepoMigration setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Long getBackupRepositoryId() {
        return backupRepositoryId;
    }

    public ActivityFederatedBackupRepoMigration setBackupRepositoryId(Long backupRepositoryId) {
        this.backupRepositoryId = backupRepositoryId;
        return this;
    }

    public Long getBackupObjectId() {
        return backupObjectId;
    }

    public ActivityFederatedBackupRepoMigration setBackupObjectId(Long backupObjectId) {
        this.backupObjectId = backupObjectId;
        return this;
    }

    public Integer getTotalBackupObject() {
        return totalBackupObject;
    }

    public ActivityFederatedBackupRepoMigration setTotalBackupObject(Integer totalBackupObject) {
        this.totalBackupObject = totalBackupObject;
        return this;
    }
}
