/*
 * A JPA entity storing one row per real-time replication setup activity, joined one-to-one to its
 * Activity. Its setters return the record itself, so ActivitySetupRtrServiceService can chain
 * them, set the activity and save in one step, and later append report lines.
 */
package com.company.product.services.activity.core.integration.iofilter.model;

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
import jakarta.persistence.Lob;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

/**
 * The activity of setting up the real-time replication service (installing, updating or removing the
 * IO filter on clusters), found by the uuid of the setup operation; {@code reports} keeps its log, one
 * line per step.
 */
@Entity
@Access(value = AccessType.FIELD)
@Table(name = "ActivitySetupRtrService")
public class ActivitySetupRtrService implements ActivitySpecific {

    /**
     * This is the field name uuid, not the column name UUID; updateStatus in
     * ActivitySetupRtrServiceService finds a setup record by operation uuid with it.
     */
    public static final String COLUMN_UUID = "uuid";

    /**
     * Generated by the database identity column, so it stays null until the record is saved;
     * createNew returns it after saving.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not nullable, so a record without the operation uuid cannot be stored.
     */
    @Basic
    @Column(name = "UUID", nullable = false)
    private String uuid;

    /**
     * CascadeType.ALL saves a new activity with its record and removes the activity with it, which
     * remove in the service relies on.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    /**
     * Unbounded text, null until the first report line; updateReportLog joins lines with "\n".
     */
    @Lob
    @Column(name = "Reports")
    private String reports;

    @Override
    public Long getId() {
        return id;
    }

    public ActivitySetupRtrService setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public ActivitySetupRtrService setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * The operation uuid also serves as the display name.
     */
    @Override
    public String getName() {
        return uuid;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivitySetupRtrService setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getReports() {
        return reports;
    }

    public ActivitySetupRtrService setReports(String reports) {
        this.reports = reports;
        return this;
    }
}
