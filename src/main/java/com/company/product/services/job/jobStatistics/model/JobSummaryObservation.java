/*
 * Persists one summary sample of a job's data transfer: its target time, speed, uncompressed and
 * compressed byte totals, duration, sample count and an events value. It also holds the ordered
 * JobDataCopyReport rows behind that sample. It is the element type of both observation lists in
 * JobStatistics, and it is the inverse side of its reports, cascading saves and orphan removal to
 * them. Counters grow in place through incSampleCount and the add methods, which need the fields
 * already set. The copy constructor makes a new, unsaved observation with the same figures.
 */
package com.company.product.services.job.jobStatistics.model;

import com.company.product.services.core.model.Identifiable;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "JobSummaryObservation")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobSummaryObservation implements Identifiable {
  public static byte EVENT_FAILED = 1;
  public static byte EVENT_STOPPED = 2;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Column(name = "target")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime target;

  /**
   * This column and the five below are non-nullable, so all six must be set before the row is
   * saved.
   */
  @Basic
  @Column(name = "Speed", nullable = false)
  private Long speed;

  @Basic
  @Column(name = "dataTransferredUncompressed", nullable = false)
  private Long dataTransferredUncompressed;

  @Basic
  @Column(name = "dataTransferred", nullable = false)
  private Long dataTransferred;

  @Basic
  @Column(name = "duration", nullable = false)
  private Long duration;

  @Basic
  @Column(name = "sampleCount", nullable = false)
  private Integer sampleCount;

  @Basic
  @Column(name = "Events", nullable = false)
  private Integer events;

  @OneToMany(mappedBy = "jobSummaryObservation", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @OrderBy(clause = "reportTime")
  private List<JobDataCopyReport> jobDataCopyReports;

  public JobSummaryObservation() {
  }

  /**
   * Copies only the scalar figures. id stays null, so the copy is inserted as a new row.
   * jobDataCopyReports also stays null, so the reports remain attached to the source.
   */
  public JobSummaryObservation(JobSummaryObservation jso) {
    this.target = jso.getTarget();
    this.speed = jso.getSpeed();
    this.dataTransferredUncompressed = jso.getDataTransferredUncompressed();
    this.dataTransferred = jso.getDataTransferred();
    this.sampleCount = jso.getSampleCount();
    this.events = jso.getEvents();
    this.duration = jso.getDuration();
  }

  public Long getDuration() {
    return duration;
  }

  public JobSummaryObservation setDuration(Long duration) {
    this.duration = duration;
    return this;
  }

  public Integer getSampleCount() {
    return sampleCount;
  }

  public JobSummaryObservation setSampleCount(Integer sampleCount) {
    this.sampleCount = sampleCount;
    return this;
  }

  public DateTime getTarget() {
    return target;
  }

  public JobSummaryObservation setTarget(DateTime target) {
    this.target = target;
    return this;
  }

  @Override
  public Long getId() {
    return id;
  }

  /**
   * Uses the id as the name; String.valueOf returns the text "null" for an observation that has
   * not been saved yet.
   */
  @Override
  public String getName() {
    return String.valueOf(id);
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getSpeed() {
    return speed;
  }

  public JobSummaryObservation setSpeed(Long speed) {
    this.speed = speed;
    return this;
  }

  public Long getDataTransferred() {
    return dataTransferred;
  }

  public JobSummaryObservation setDataTransferred(Long dataTransferred) {
    this.dataTransferred = dataTransferred;
    return this;
  }

  public Long getDataTransferredUncompressed() {
    return dataTransferredUncompressed;
  }

  public JobSummaryObservation setDataTransferredUncompressed(Long dataTransferredUncompressed) {
    this.dataTransferredUncompressed = dataTransferredUncompressed;
    return this;
  }

  public Integer getEvents() {
    return events;
  }

  public JobSummaryObservation setEvents(Integer events) {
    this.events = events;
    return this;
  }

  /**
   * Unboxes sampleCount, so the field must already be set, for example through setSampleCount(0)
   * or the copy constructor; a count of 3 becomes 4.
   */
  public JobSummaryObservation incSampleCount() {
    sampleCount++;
    return this;
  }

  /**
   * Adds in place; both the field and t must be non-null or unboxing throws. The sum is plain long
   * arithmetic, so it wraps past Long.MAX_VALUE instead of failing. For example, 1000 plus 250
   * gives 1250.
   */
  public JobSummaryObservation addDataTransferredUncompressed(Long t) {
    dataTransferredUncompressed += t;
    return this;
  }

  /**
   * Works the same way as addDataTransferredUncompressed, but on the dataTransferred total.
   */
  public JobSummaryObservation addDataTransferred(Long t) {
    dataTransferred += t;
    return this;
  }

  public List<JobDataCopyReport> getJobDataCopyReports() {
    return jobDataCopyReports;
  }

  /**
   * Replaces only the list reference; each report still needs its back-reference set for the link
   * to be stored.
   */
  public JobSummaryObservation setJobDataCopyReports(List<JobDataCopyReport> jobDataCopyReports) {
    this.jobDataCopyReports = jobDataCopyReports;
    return this;
  }
}
