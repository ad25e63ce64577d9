/*
 * Persists one run of a maintenance operation against a backup repository as a JPA entity. It
 * records which repository the run acts on, what kind of run it is, when it was added, started and
 * finished, and its current state. Hibernate reads and writes the fields directly. Each setter
 * except setId returns the entity, so calls can be chained while a row is being built.
 */
package com.company.product.services.backup.repository.execution.model;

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

/**
 * Field access means Hibernate ignores the getters and setters when loading and saving. The
 * READ_WRITE second-level cache keeps cached copies in step with updates made through Hibernate.
 */
@Entity
@Table(name = "MaintenanceExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MaintenanceExecution implements Identifiable {

    /**
     * These constants equal the column names used in the mappings below, so renaming a column
     * means changing it here. Name and Added use literals and have no constant.
     */
    public static final String COLUMN_REPOSITORY = "repository";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STARTED = "started";
    public static final String COLUMN_FINISHED = "finished";
    public static final String COLUMN_STATE = "state";

    /**
     * IDENTITY generation leaves id null until the row is inserted, when the database assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The repository is lazy and required: it must be set before persisting, and reading its
     * properties after the session is closed can fail to load it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = COLUMN_REPOSITORY, nullable = false)
    private BackupRepository repository;

    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * started is required even while the run is only CREATED, so it must be given a value before
     * the first save.
     */
    @Column(name = COLUMN_STARTED, nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = COLUMN_FINISHED)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Basic
    @Column(name = COLUMN_TYPE, nullable = false)
    private TYPE type;

    /**
     * current execution state
     */
    @Basic
    @Column(name = COLUMN_STATE, nullable = false)
    private STATE state;


    /**
     * Because type and state are stored as ordinals, inserting or reordering constants in either
     * enum changes how existing rows are read. Only appending new constants at the end keeps old
     * rows intact.
     */
    public enum TYPE {SELF_HEAL, SPACE_RECLAIM, BACKUP_VERIFICATION}

    public enum STATE {CREATED, RUNNING, SUCCEEDED, FAILED, STOPPED}

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public MaintenanceExecution setName(String name) {
        this.name = name;
        return this;
    }

    public BackupRepository getRepository() {
        return repository;
    }

    public MaintenanceExecution setRepository(BackupRepository repository) {
        this.repository = repository;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public MaintenanceExecution setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public MaintenanceExecution setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public DateTime getFinished() {
        return finished;
    }

    public MaintenanceExecution setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public MaintenanceExecution setType(TYPE type) {
        this.type = type;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public MaintenanceExecution setState(STATE state) {
        this.state = state;
        return this;
    }
}
