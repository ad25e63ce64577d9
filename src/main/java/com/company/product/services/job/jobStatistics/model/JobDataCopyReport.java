/*
 * Maps one row of the JobDataCopyReport table. Each row is a timestamped sample of transferred
 * byte totals and average speed, and it belongs to exactly one JobSummaryObservation. The report
 * holds the foreign key, so the link is stored only through setJobSummaryObservation. The
 * observation's report list is the inverse side, and adding to it alone writes nothing. Setters
 * return this so a report can be built in one chained expression.
 */
package com.company.product.services.job.jobStatistics.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * Instances are kept in Hibernate's second-level cache with read-write concurrency, so updates
 * made through a session keep the cached copies consistent.
 */
@Entity
@Table(name = "JobDataCopyReport")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobDataCopyReport {

  /**
   * The database identity column assigns this on insert, so it is null until the row is flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Column(name = "reportTime")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime reportTime;

  /**
   * This column and the next two are non-nullable, so each must be set before persisting or the
   * insert fails.
   */
  @Basic
  @Column(name = "TotalTransferredDataUncompressed", nullable = false)
  private Long totalTransferredDataUncompressed;

  @Basic
  @Column(name = "TotalTransferredData", nullable = false)
  private Long totalTransferredData;

  @Basic
  @Column(name = "AverageSpeed", nullable = false)
  private Long averageSpeed;

  /**
   * Required owning side of the relationship; JobSummaryObservation.jobDataCopyReports is mapped
   * by this field, so only this reference decides which observation the row belongs to.
   */
  @ManyToOne
  @JoinColumn(name = "JobSummaryObservationId", nullable = false)
  private JobSummaryObservation jobSummaryObservation;


  public Long getId() {
    return id;
  }

  public JobDataCopyReport setId(Long id) {
    this.id = id;
    return this;
  }

  public DateTime getReportTime() {
    return reportTime;
  }

  public JobDataCopyReport setReportTime(DateTime reportTime) {
    this.reportTime = reportTime;
    return this;
  }

  public Long getTotalTransferredDataUncompressed() {
    return totalTransferredDataUncompressed;
  }

  public JobDataCopyReport setTotalTransferredDataUncompressed(Long totalTransferredDataUncompressed) {
    this.totalTransferredDataUncompressed = totalTransferredDataUncompressed;
    return this;
  }

  public Long getTotalTransferredData() {
    return totalTransferredData;
  }

  public JobDataCopyReport setTotalTransferredData(Long totalTransferredData) {
    this.totalTransferredData = totalTransferredData;
    return this;
  }

  public Long getAverageSpeed() {
    return averageSpeed;
  }

  public JobDataCopyReport setAverageSpeed(Long averageSpeed) {
    this.averageSpeed = averageSpeed;
    return this;
  }

  public JobSummaryObservation getJobSummaryObservation() {
    return jobSummaryObservation;
  }

  public JobDataCopyReport setJobSummaryObservation(JobSummaryObservation jobSummaryObservation) {
    this.jobSummaryObservation = jobSummaryObservation;
    return this;
  }
}
