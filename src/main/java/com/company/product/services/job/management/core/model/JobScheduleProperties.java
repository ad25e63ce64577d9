/*
 * A JPA entity that stores one schedule for a job: calendar fields, trigger settings, savepoint
 * retention settings and computed run times. Hibernate reads and writes the fields directly,
 * because access is FIELD, so the getter and setter logic never runs during persistence. Most
 * setters return this so calls can be chained. isPeriodic and isTrigger look at
 * scheduleRetentionType first and use type only when it is null. Timezone handling is passed to
 * ScheduleUtils together with enabled and type, and trigger events are stored in one
 * semicolon-joined column.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution.RUN_TYPE;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.CustomKeepSavepointType;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.ScheduleRetentionType;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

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

import java.sql.Time;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Instances live in Hibernate's second-level cache with the READ_WRITE strategy, so loading by id
 * can return cached state rather than a fresh row.
 */
@Entity
@Table(name = "JobScheduleProperties")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobScheduleProperties implements Identifiable {

	/**
	 * setTriggerEvents joins with this separator and getTriggerEvents splits on it, so both must
	 * use the same value or stored rows stop parsing.
	 */
	private static final String SEPARATOR = ";";

	/**
	 * Each constant equals the name of a field declared below, and the field names are what field
	 * access maps; rename a constant together with its field.
	 */
	public static final String JOB_FIELD = "job";
	public static final String NEXT_TRIGGERED_RUN_FIELD = "nextTriggeredRun";
	public static final String SCHEDULE_RETENTION_TYPE_FIELD = "scheduleRetentionType";
	public static final String TRIGGER_ITEM_SCHEDULE_FIELD = "triggerItemSchedule";
	public static final String LAST_UPDATED_FIELD = "lastUpdated";
	public static final String ENABLED_FIELD = "enabled";

	/**
	 * The database assigns the IDENTITY value on insert, so id stays null on a new instance until
	 * it is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * The column is non-nullable. The value is also one of the inputs
	 * ScheduleUtils.resolveTimezone uses to pick the effective zone.
	 */
	@Basic
	@Column(name = "Enabled", nullable = false)
	private Boolean enabled;

	@Basic
	@Column(name = "ScheduleType", nullable = true)
	private ScheduleType type;

	/**
	 * When non-null, this takes precedence over type in isPeriodic and isTrigger.
	 */
	@Basic
	@Column(name = "ScheduleRetentionType", nullable = true)
	private ScheduleRetentionType scheduleRetentionType;

	@Basic
	@Column(name = "ScheduleName", nullable = true)
	private String scheduleName;

	@Basic
	@Column(name = "MonthlyEveryType", nullable = true)
	private MonthlyEveryType monthlyEveryType;

	@Basic
	@Column(name = "DayOfWeek", nullable = true)
	private Integer dayOfWeek;

	@Basic
	@Column(name = "DayOfMonth", nullable = true)
	private Integer dayOfMonth;

	@Basic
	@Column(name = "Month", nullable = true)
	private Integer month;

	@Basic
	@Column(name = "StartTime", nullable = true)
	private Time startTime;

	@Basic
	@Column(name = "EndTime", nullable = true)
	private Time endTime;

	@Basic
	@Column(name = "EveryType", nullable = true)
	private EveryType everyType;

	/**
	 * The column is non-nullable, so a value must be set before insert. The zone actually used
	 * comes from resolveTimezone and may differ from this stored name.
	 */
	@Basic
	@Column(name = "TimezoneName", nullable = false)
	private String timezone;

	@Basic
	@Column(name = "OnDays", nullable = true)
	private Integer on;

	@Basic
	@Column(name = "Every", nullable = true)
	private Integer every;

	@Basic
	@Column(name = "TriggerItem", nullable = true)
	private String triggerItem;

	@Basic
	@Column(name = "TriggerItemSchedule", nullable = true)
	private Long triggerItemSchedule;

	@Basic
	@Column(name = "TriggerRunType", nullable = true)
	private TriggerRunType triggerRunType;

	/**
	 * Raw semicolon-joined names. Use getTriggerEvents and setTriggerEvents for the array form.
	 */
	@Basic
	@Column(name = "TriggerEvents", nullable = true)
	private String triggerEvents;

	@Column(name = "NextTriggeredRun", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime nextTriggeredRun;

	@Basic
	@Column(name = "NextTriggeredRunType", nullable = true)
	private RUN_TYPE nextTriggeredRunType;

	@Column(name = "nextRun")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime nextRun;

	@Column(name = "PreviousNextRun")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime previousNextRun;

	@Basic
	@Column(name = "Position", nullable = true)
	private Integer position;

	@Column(name = "EffectiveDate")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime effectiveDate;

	@Basic
	@Column(name = "CustomKeepSavepointType", nullable = true)
	private CustomKeepSavepointType customKeepSavepointType;

	@Basic
	@Column(name = "CustomKeepSavepointCount", nullable = true)
	private Integer customKeepSavepointCount;

	@Basic
	@Column(name = "CopyOneLatestOnly", nullable = true)
	private Boolean copyOneLatestOnly;

	@Basic
	@Column(name = "KeepImmutableSavepointCount", nullable = true)
	private Integer keepImmutableSavepointCount;

	/**
	 * The join column is neither insertable nor updatable, and no setter exists, so this entity
	 * never writes JobId. The association is lazy, so getJob may return a proxy that needs an open
	 * session to load.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "JobId", nullable = false, insertable = false, updatable = false)
	private Job job;

	@Column(name = "LastUpdated", updatable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastUpdated;

	/**
	 * JPA requires a no-argument constructor to build instances from rows.
	 */
	public JobScheduleProperties() {
		// for hibernate
	}

	/**
	 * Copies only id, type, start and end time, everyType, timezone, on, every, nextRun, the
	 * trigger fields and position. enabled, scheduleRetentionType, scheduleName, the monthly and
	 * day fields, previousNextRun, effectiveDate, the savepoint settings, job and lastUpdated stay
	 * null. Because the id is copied, the copy has the same identity as the source.
	 */
	public JobScheduleProperties(JobScheduleProperties scheduleProperties) {
		this.id = scheduleProperties.id;
		this.type = scheduleProperties.type;
		this.startTime = scheduleProperties.startTime;
		this.endTime = scheduleProperties.endTime;
		this.everyType = scheduleProperties.everyType;
		this.timezone = scheduleProperties.timezone;
		this.on = scheduleProperties.on;
		this.every = scheduleProperties.every;
		this.nextRun = scheduleProperties.nextRun;
		this.nextTriggeredRun = scheduleProperties.nextTriggeredRun;
		this.nextTriggeredRunType = scheduleProperties.nextTriggeredRunType;
		this.triggerItem = scheduleProperties.triggerItem;
		this.triggerItemSchedule = scheduleProperties.triggerItemSchedule;
		this.triggerRunType = scheduleProperties.triggerRunType;
		this.triggerEvents = scheduleProperties.triggerEvents;
		this.position = scheduleProperties.position;
	}

	/**
	 * Uses the same zone resolveTimezone returns, so both calls agree on which zone counts as
	 * current for this schedule.
	 */
	public DateTime getCurrentTimeInJobTz() {
		return DatetimeUtils.getCurrentDatetimeInTz(ScheduleUtils.resolveTimezone(enabled, getType(), timezone));
	}

	/**
	 * The result depends on enabled, type and the stored timezone together. Compare getTimezone,
	 * which returns the stored value unchanged.
	 */
	public String resolveTimezone() {
		return ScheduleUtils.resolveTimezone(enabled, getType(), timezone);
	}

	/**
	 * Example: with retention type null and type PERIODICALLY the result is true. With a non-null
	 * retention type other than PERIODIC it is false, even if type is PERIODICALLY.
	 */
	public boolean isPeriodic() {
		if (getScheduleRetentionType() != null) {
			return ScheduleRetentionType.PERIODIC.equals(scheduleRetentionType);
		} else {
			return ScheduleType.PERIODICALLY.equals(type);
		}
	}

	/**
	 * Example: retention RUN_AFTER_JOB gives true whatever the type. Only when the retention type
	 * is null is type compared with TRIGGER.
	 */
	public boolean isTrigger() {
		if (getScheduleRetentionType() != null) {
			return getScheduleRetentionType().equals(ScheduleRetentionType.RUN_AFTER_JOB);
		}
		return getType().equals(ScheduleType.TRIGGER);
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public String getName() {
		// String.valueOf(null) yields the text "null", so an unsaved instance reports "null" as
		// its name.
		return String.valueOf(id);
	}

	public DateTime getNextRun() {
		return nextRun;
	}

	/**
	 * Returns this so setters can be chained, like the other fluent setters below.
	 */
	public JobScheduleProperties setNextRun(DateTime nextRun) {
		this.nextRun = nextRun;
		return this;
	}

	public DateTime getNextTriggeredRun() {
		return nextTriggeredRun;
	}

	public JobScheduleProperties setNextTriggeredRun(DateTime nextTriggeredRun) {
		this.nextTriggeredRun = nextTriggeredRun;
		return this;
	}

	public DateTime getPreviousNextRun() {
		return previousNextRun;
	}

	public JobScheduleProperties setPreviousNextRun(DateTime previousNextRun) {
		this.previousNextRun = previousNextRun;
		return this;
	}

	/**
	 * Unlike most other setters, this one returns void and cannot be chained.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public JobScheduleProperties setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
		return this;
	}

	public ScheduleType getType() {
		return type;
	}

	public JobScheduleProperties setType(ScheduleType value) {
		this.type = value;
		return this;
	}

	public ScheduleRetentionType getScheduleRetentionType() {
		return scheduleRetentionType;
	}

	public JobScheduleProperties setScheduleRetentionType(ScheduleRetentionType scheduleRetentionType) {
		this.scheduleRetentionType = scheduleRetentionType;
		return this;
	}

	public Time getStartTime() {
		return startTime;
	}

	public JobScheduleProperties setStartTime(Time value) {
		this.startTime = value;
		return this;
	}

	public Time getEndTime() {
		return endTime;
	}

	public JobScheduleProperties setEndTime(Time value) {
		this.endTime = value;
		return this;
	}

	public EveryType getEveryType() {
		return everyType;
	}

	public JobScheduleProperties setEveryType(EveryType value) {
		this.everyType = value;
		return this;
	}

	public JobScheduleProperties setTimezone(String value) {
		this.timezone = value;
		return this;
	}

	public Integer getOn() {
		return on;
	}

	public JobScheduleProperties setOn(Integer value) {
		this.on = value;
		return this;
	}

	public Integer getEvery() {
		return every;
	}

	public JobScheduleProperties setEvery(Integer value) {
		this.every = value;
		return this;
	}

	public MonthlyEveryType getMonthlyEveryType() {
		return monthlyEveryType;
	}

	public JobScheduleProperties setMonthlyEveryType(MonthlyEveryType monthlyEveryType) {
		this.monthlyEveryType = monthlyEveryType;
		return this;
	}

	public Integer getDayOfWeek() {
		return dayOfWeek;
	}

	public JobScheduleProperties setDayOfWeek(Integer dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
		return this;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	public JobScheduleProperties setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
		return this;
	}

	public Integer getMonth() {
		return month;
	}

	public JobScheduleProperties setMonth(Integer month) {
		this.month = month;
		return this;
	}

	public String getTimezone() {
		return timezone;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public JobScheduleProperties setEnabled(Boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public String getTriggerItem() {
		return triggerItem;
	}

	public JobScheduleProperties setTriggerItem(String value) {
		this.triggerItem = value;
		return this;
	}

	public Long getTriggerItemSchedule() {
		return triggerItemSchedule;
	}

	public JobScheduleProperties setTriggerItemSchedule(Long value) {
		this.triggerItemSchedule = value;
		return this;
	}

	public TriggerRunType getTriggerRunType() {
		return triggerRunType;
	}

	public JobScheduleProperties setTriggerRunType(TriggerRunType value) {
		this.triggerRunType = value;
		return this;
	}

	/**
	 * Builds a new array on each call, so changing the returned array does not change the entity.
	 * Null or empty text yields null, not an empty array. String.split drops trailing empty
	 * pieces, so "first;" gives one element. A piece that is not a TriggerEvent constant name,
	 * including an empty leading piece from ";first", makes valueOf throw
	 * IllegalArgumentException.
	 */
	public TriggerEvent[] getTriggerEvents() {
		if (triggerEvents == null || triggerEvents.isEmpty()) {
			return null;
		}
		final String[] eventStrings = triggerEvents.split(SEPARATOR);
		final TriggerEvent[] results = new TriggerEvent[eventStrings.length];
		for (int i = 0; i < eventStrings.length; i++) {
			results[i] = TriggerEvent.valueOf(eventStrings[i]);
		}
		return results;
	}

	/**
	 * A null or empty array stores null, which the getter then reports as null. Otherwise
	 * StringUtils.join writes each element's string form between separators, so two events become
	 * "first;second".
	 */
	public JobScheduleProperties setTriggerEvents(TriggerEvent[] newEvents) {
		if (newEvents == null || newEvents.length == 0) {
			this.triggerEvents = null;
		} else {
			this.triggerEvents = StringUtils.join(newEvents, SEPARATOR);
		}
		return this;
	}

	public Integer getPosition() {
		return position;
	}

	public JobScheduleProperties setPosition(Integer position) {
		this.position = position;
		return this;
	}

	public Job getJob() {
		return job;
	}

	public RUN_TYPE getNextTriggeredRunType() {
		return nextTriggeredRunType;
	}

	public JobScheduleProperties setNextTriggeredRunType(RUN_TYPE nextTriggeredRunType) {
		this.nextTriggeredRunType = nextTriggeredRunType;
		return this;
	}

	public DateTime getEffectiveDate() {
		return effectiveDate;
	}

	public JobScheduleProperties setEffectiveDate(DateTime effectiveDate) {
		this.effectiveDate = effectiveDate;
		return this;
	}

	public Integer getCustomKeepSavepointCount() {
		return customKeepSavepointCount;
	}

	public JobScheduleProperties setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
		this.customKeepSavepointCount = customKeepSavepointCount;
		return this;
	}

	public CustomKeepSavepointType getCustomKeepSavepointType() {
		return customKeepSavepointType;
	}

	public JobScheduleProperties setCustomKeepSavepointType(CustomKeepSavepointType customKeepSavepointType) {
		this.customKeepSavepointType = customKeepSavepointType;
		return this;
	}

	public Integer getKeepImmutableSavepointCount() {
		return keepImmutableSavepointCount;
	}

	public JobScheduleProperties setKeepImmutableSavepointCount(Integer keepImmutableSavepointCount) {
		this.keepImmutableSavepointCount = keepImmutableSavepointCount;
		return this;
	}

	public Boolean getCopyOneLatestOnly() {
		return copyOneLatestOnly;
	}

	public JobScheduleProperties setCopyOneLatestOnly(final Boolean copyOneLatestOnly) {
		this.copyOneLatestOnly = copyOneLatestOnly;
		return this;
	}

	public DateTime getLastUpdated() {
		return lastUpdated;
	}

	public JobScheduleProperties setLastUpdated(DateTime lastUpdated) {
		this.lastUpdated = lastUpdated;
		return this;
	}

	/**
	 * All three conditions must hold. Example: count 3 with a non-null type gives true, while
	 * count 0, or a null type, gives false.
	 */
	public boolean hasCustomRetentionSettingInfo() {
		return customKeepSavepointCount != null && customKeepSavepointType != null
				&& customKeepSavepointCount.intValue() > 0;
	}

	@Override
	public String toString() {
		// job is left out, so printing never touches the lazy association. nextTriggeredRun,
		// nextTriggeredRunType, copyOneLatestOnly and lastUpdated are also not printed.
		return "JobScheduleProperties{" +
				"id=" + id +
				", scheduleName=" + scheduleName +
				", enabled=" + enabled +
				", type=" + type +
				", monthlyEveryType=" + monthlyEveryType +
				", dayOfWeek=" + dayOfWeek +
				", dayOfMonth=" + dayOfMonth +
				", month=" + month +
				", startTime=" + startTime +
				", endTime=" + endTime +
				", everyType=" + everyType +
				", timezone='" + timezone + '\'' +
				", on=" + on +
				", every=" + every +
				", triggerItem='" + triggerItem + '\'' +
				", triggerItemSchedule='" + triggerItemSchedule + '\'' +
				", triggerRunType=" + triggerRunType +
				", triggerEvents='" + triggerEvents + '\'' +
				", nextRun=" + nextRun +
				", previousNextRun=" + previousNextRun +
				", position=" + position +
				", effectiveDate=" + effectiveDate +
				", scheduleRetentionType=" + scheduleRetentionType +
				", customKeepSavepointCount=" + customKeepSavepointCount +
				", CustomKeepSavepointType=" + customKeepSavepointType +
				", keepImmutableSavepointCount=" + keepImmutableSavepointCount +
				'}';
	}
}
