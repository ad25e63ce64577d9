/*
 * JPA entity mapped to table SelfBackupTargets that attaches one backup repository to the
 * self-backup. It also stores a destroyBackupsOnRemove flag plus added and updated timestamps.
 * Like the options entity, it uses field access, database identity ids and a read-write
 * second-level cache. Setters other than setId return this for chaining.
 */
package com.company.product.services.selfbackup.core.model;

import com.company.product.services.backup.repository.model.BackupRepository;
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
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "SelfBackupTargets")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SelfBackupTarget implements Identifiable {

    /**
     * This is the Java field name of the repository association for property-based queries, and it
     * must match the field declared below.
     */
    public static final String FIELD_REPOSITORY = "repository";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Many targets may point to one repository; it is fetched lazily, so getRepository can return
     * a Hibernate proxy whose state loads only inside an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BackupRepositoryId", nullable = false)
    private BackupRepository repository;

    @Basic
    @Column(name = "DestroyBackupsOnRemove", nullable = false)
    private Boolean destroyBackupsOnRemove;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Only the id setter returns void, so it cannot sit inside a chain of the other setters.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The id is null before insert, so calling this on an unsaved target throws
     * NullPointerException.
     */
    @Override
    public String getName() {
        return id.toString();
    }

    public BackupRepository getRepository() {
        return repository;
    }

    public SelfBackupTarget setRepository(BackupRepository repository) {
        this.repository = repository;
        return this;
    }

    public Boolean getDestroyBackupsOnRemove() {
        return destroyBackupsOnRemove;
    }

    public SelfBackupTarget setDestroyBackupsOnRemove(Boolean destroyBackupsOnRemove) {
        this.destroyBackupsOnRemove = destroyBackupsOnRemove;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public SelfBackupTarget setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public SelfBackupTarget setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

}
