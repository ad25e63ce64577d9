/*
 * Persists a named group that monitoring reports can be filed under. A report joins a group by
 * storing this entity's id in its own groupId column, so the group itself holds no list of its
 * reports. Added and updated timestamps are kept as plain fields that the caller sets.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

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

/**
 * Monitoring Report group or folder.
 *
 * <p>
 * Each group can have zero or more reports and each report belongs to at most one group.
 */
@Entity
@Table(name = "vmware_MonitoringReportGroups")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportGroup implements Identifiable {
    /**
     * This generated id is the value that MonitoringReport.groupId refers to; the database assigns
     * it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * {@link MonitoringReportGroup} name.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    /**
     * Creation time of {@link com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup} entity.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Updated is not touched by setName or any other setter, so callers must set it themselves
     * whenever they change the group.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public MonitoringReportGroup setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Name is a non-null column, so a group must be given a name before it is saved.
     */
    public MonitoringReportGroup setName(String name) {
        this.name = name;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public MonitoringReportGroup setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public MonitoringReportGroup setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
