/*
 * Persists per-job statistics: a run counter, the time the record was last updated, and separate
 * last-attempt and last-finish times for scheduled and on-demand runs. It also holds two ordered
 * lists of JobSummaryObservation rows, one of daily summaries and one of per-run summaries.
 * Callers should start from newEmpty so that runCount is 0 before incRunCount is used. Each list
 * is linked through its own join table and fully owned, so saving, deleting or dropping an element
 * cascades to the observation rows.
 */
package com.company.product.services.job.jobStatistics.model;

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
import jakarta.persistence.JoinTable;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "JobStatistics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobStatistics {

  /**
   * Sets runCount to 0 because the column is non-nullable and incRunCount unboxes it; the lists
   * and timestamps stay null.
   */
  public static JobStatistics newEmpty() {
    return new JobStatistics().setRunCount(0);
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   * Removing an observation from this list deletes its row through orphan removal. The list loads
   * lazily, so it must be read while the session is open. Rows come back in ascending id order,
   * which with identity keys follows insertion order.
   */
  @OneToMany(
      cascade = CascadeType.ALL,
      fetch = FetchType.LAZY,
      orphanRemoval = true
  )
  @JoinTable(
      name = "JobSummaryToDailyObservations",
      joinColumns = @JoinColumn(name = "Id")
  )
  @OrderBy("id ASC")
  private List<JobSummaryObservation> dailyObservations;

  /**
   * Same cascade, lazy loading and ordering as dailyObservations, but kept apart from the daily
   * list by its own join table.
   */
  @OneToMany(
      cascade = CascadeType.ALL,
      fetch = FetchType.LAZY,
      orphanRemoval = true
  )
  @JoinTable(
      name = "JobSummaryToRunObservations",
      joinColumns = @JoinColumn(name = "Id")
  )
  @OrderBy("id ASC")
  private List<JobSummaryObservation> runObservations;

  @Basic
  @Column(name = "RunCount", nullable = false)
  private Integer runCount;

  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;

  @Column(name = "lastDemandRunFinish")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime lastDemandRunFinish;

  @Column(name = "lastScheduledRunFinish")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime lastScheduledRunFinish;

  @Column(name = "lastDemandRunAttempt")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime lastDemandRunAttempt;

  @Column(name = "lastScheduledRunAttempt")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime lastScheduledRunAttempt;

  public DateTime getLastDemandRunFinish() {
    return lastDemandRunFinish;
  }

  public DateTime getLastScheduledRunFinish() {
    return lastScheduledRunFinish;
  }

  public DateTime getLastDemandRunAttempt() {
    return lastDemandRunAttempt;
  }

  public DateTime getLastScheduledRunAttempt() {
    return lastScheduledRunAttempt;
  }

  /**
   * isScheduled picks the column that is written: true sets lastScheduledRunAttempt and false sets
   * lastDemandRunAttempt. The other column keeps its value.
   */
  public JobStatistics setLastRunAttempt(DateTime lastRunAttempt, boolean isScheduled) {
    if (isScheduled) {
      lastScheduledRunAttempt = lastRunAttempt;
    } else {
      lastDemandRunAttempt = lastRunAttempt;
    }
    return this;
  }

  /**
   * Uses the same split as setLastRunAttempt; for example, setLastRunFinish(t, false) changes only
   * lastDemandRunFinish.
   */
  public JobStatistics setLastRunFinish(DateTime lastRunFinish, boolean isScheduled) {
    if (isScheduled) {
      lastScheduledRunFinish = lastRunFinish;
    } else {
      lastDemandRunFinish = lastRunFinish;
    }
    return this;
  }

  public List<JobSummaryObservation> getDailyObservations() {
    return dailyObservations;
  }

  public void setDailyObservations(List<JobSummaryObservation> dailyObservations) {
    this.dailyObservations = dailyObservations;
  }

  public List<JobSummaryObservation> getRunObservations() {
    return runObservations;
  }

  public void setRunObservations(List<JobSummaryObservation> runObservations) {
    this.runObservations = runObservations;
  }

  public Long getId() {
    return id;
  }

  public Integer getRunCount() {
    return runCount;
  }

  public JobStatistics setRunCount(Integer runCount) {
    this.runCount = runCount;
    return this;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public JobStatistics setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  /**
   * Unboxes runCount, so the field needs a non-null value such as the one newEmpty sets; for
   * example, 0 becomes 1. Returns this so it can be chained with setUpdated.
   */
  public JobStatistics incRunCount() {
    runCount++;
    return this;
  }
}
