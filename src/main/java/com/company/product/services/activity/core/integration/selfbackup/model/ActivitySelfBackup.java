/*
 * JPA entity for a self backup record, linked one-to-one to an Activity through the required
 * ActivityId column. It holds a UUID that status-update events are matched against, and the target
 * repository ids as one comma-separated string. Setters return this so instances are built by
 * chaining; the service sets uuid and targets, then attaches the activity before saving. Hibernate
 * reads fields directly and keeps the entity in its second-level cache with read-write
 * concurrency.
 */
package com.company.product.services.activity.core.integration.selfbackup.model;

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

/**
 * A self backup activity.
 */
@Entity
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivitySelfBackup")
public class ActivitySelfBackup implements ActivitySpecific {

    /**
     * Activity column.
     */
    public static final String COLUMN_ACTIVITY = "activity";

    /**
     * The id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The uuid.
     */
    @Basic
    @Column(name = "UUID", nullable = false)
    private String uuid;

    /**
     * The activity.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    /**
     * Comma separated ids of the target backup repositories.
     */
    @Basic
    @Column(name = "Targets", nullable = false)
    private String targets;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The id is generated by the database identity column, so it is normally left unset before the
     * first save.
     */
    public ActivitySelfBackup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * The column is not nullable, so a record saved without a uuid is rejected.
     */
    public ActivitySelfBackup setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        // Throws NullPointerException while the id is still null, such as before the entity is
        // saved.
        return id.toString();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * With cascade ALL, persisting, merging or removing this entity does the same to the linked
     * Activity.
     */
    public ActivitySelfBackup setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getTargets() {
        return targets;
    }

    /**
     * For repositories with ids 3 and 7 the value is "3,7"; start splits it on commas and parses
     * each part with Long.valueOf, so spaces or empty parts cause a failure.
     */
    public ActivitySelfBackup setTargets(String targets) {
        this.targets = targets;
        return this;
    }

}
