/*
 * Persists the schedule settings of one monitoring report, linked to the report through reportId.
 * The settings are an enabled flag, a schedule type, optional start and end times of day, a
 * timezone name and offset, and optional day and interval values. Timezone choice is delegated to
 * ScheduleUtils.resolveTimezone, which receives the enabled flag, the type and the stored name.
 * getCurrentTimeInTz and resolveTimezone both go through that one call, so they agree on the zone.
 * Unlike the other report entities it uses a read-write second-level cache strategy. A copy
 * constructor gives callers a separate duplicate to work on.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Time;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

/**
 * Represents the schedule properties for a monitoring report.
 */
@Entity
@Table(name = "vmware_MonitoringReportScheduleProperties")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MonitoringReportScheduleProperties implements Identifiable {

    /**
     * This is the Java field name used by property queries that find the schedule belonging to one
     * report.
     */
    public static final String FIELD_REPORT_ID = "reportId";


    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "ScheduleType", nullable = false)
    private ScheduleConstants.ScheduleType type;

    @Basic
    @Column(name = "StartTime", nullable = true)
    private Time startTime;

    @Basic
    @Column(name = "EndTime", nullable = true)
    private Time endTime;

    @Basic
    @Column(name = "TimezoneName", nullable = false)
    private String timezone;

    /**
     * The field is a primitive int, so an unset offset reads as 0 rather than null.
     */
    @Basic
    @Column(name = "TimezoneOffsetMs", nullable = true)
    private int timezoneOffsetMs;

    /**
     * Both on and every are boxed and nullable, so a row may leave them empty and callers reading
     * them must handle null.
     */
    @Basic
    @Column(name = "OnDays", nullable = true)
    private Integer on;

    @Basic
    @Column(name = "Every", nullable = true)
    private Integer every;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;


    ///////////////////////////////////
    // Constructors
    ///////////////////////////////////

    /**
     * Constructs a new {@link MonitoringReportScheduleProperties} instance.
     */
    public MonitoringReportScheduleProperties() {

    }


    /**
     * Constructs a new {@link MonitoringReportScheduleProperties} instance copying from the given.
     *
     * @param that the other instance to copy from
     */
    public MonitoringReportScheduleProperties(final MonitoringReportScheduleProperties that) {

        // The constructor copies every mapped field, including id, so the copy refers to the same
        // database row. The java.sql.Time values are shared references rather than clones, and
        // Time is mutable.
        this.id = that.id;
        this.enabled = that.enabled;
        this.type = that.type;
        this.startTime = that.startTime;
        this.endTime = that.endTime;
        this.timezone = that.timezone;
        this.timezoneOffsetMs = that.timezoneOffsetMs;
        this.on = that.on;
        this.every = that.every;
        this.reportId = that.reportId;
    }

    /**
     * Returns the current moment in the zone picked by ScheduleUtils.resolveTimezone from the
     * enabled flag, the type and the stored name, so the zone used can differ from the raw
     * timezone field.
     */
    public DateTime getCurrentTimeInTz() {

        return DatetimeUtils.getCurrentDatetimeInTz(ScheduleUtils.resolveTimezone(this.enabled, getType(), this.timezone));
    }

    public String resolveTimezone() {

        return ScheduleUtils.resolveTimezone(this.enabled, getType(), this.timezone);
    }

    /**
     * The constant is the receiver of equals, so a null type yields false instead of throwing.
     */
    public boolean isPeriodic() {

        return ScheduleConstants.ScheduleType.PERIODICALLY.equals(this.type);
    }


    @Override
    public Long getId() {

        return this.id;
    }


    /**
     * Schedules have no name of their own, so callers that display Identifiable names must handle
     * null here.
     */
    @Override
    public String getName() {

        return null;
    }


    /**
     * Unlike the other setters this one returns void, so it cannot take part in a chain.
     */
    public void setId(final Long id) {

        this.id = id;
    }


    public ScheduleConstants.ScheduleType getType() {

        return this.type;
    }


    public MonitoringReportScheduleProperties setType(final ScheduleConstants.ScheduleType type) {

        this.type = type;
        return this;
    }


    public Time getStartTime() {

        return this.startTime;
    }


    public MonitoringReportScheduleProperties setStartTime(final Time startTime) {

        this.startTime = startTime;
        return this;
    }


    public Time getEndTime() {

        return this.endTime;
    }


    public MonitoringReportScheduleProperties setEndTime(final Time endTime) {

        this.endTime = endTime;
        return this;
    }


    public MonitoringReportScheduleProperties setTimezone(final String timezone) {

        this.timezone = timezone;
        return this;
    }

    public Integer getOn() {

        return this.on;
    }


    public MonitoringReportScheduleProperties setOn(final Integer on) {

        this.on = on;
        return this;
    }


    public Integer getEvery() {

        return this.every;
    }


    public MonitoringReportScheduleProperties setEvery(final Integer every) {

        this.every = every;
        return this;
    }


    /**
     * Returns the stored name unchanged; use resolveTimezone for the zone actually applied to the
     * schedule.
     */
    public String getTimezone() {

        return this.timezone;
    }

    public Boolean getEnabled() {

        return this.enabled;
    }


    public MonitoringReportScheduleProperties setEnabled(final Boolean enabled) {

        this.enabled = enabled;
        return this;
    }

    public Long getReportId() {

        return this.reportId;
    }


    public MonitoringReportScheduleProperties setReportId(final Long reportId) {

        this.reportId = reportId;
        return this;
    }


    public int getTimezoneOffsetMs() {

        return this.timezoneOffsetMs;
    }


    public MonitoringReportScheduleProperties setTimezoneOffsetMs(final int timezoneOffsetMs) {

        this.timezoneOffsetMs = timezoneOffsetMs;
        return this;
    }


    @Override
    public String toString() {

        // Builds a multi-line description with one field per line for logging. The start and end
        // times print through Time's own toString.
        return "MonitoringReportScheduleProperties{\n" + "id=" + id + ",\n enabled=" + enabled + ",\n type=" + type + ",\n startTime=" +
                startTime + ",\n endTime=" + endTime + ",\n timezone='" + timezone + '\'' + ",\n on=" + on + ",\n every=" + every +
                ",\n reportId=" + reportId + '}';
    }
}
