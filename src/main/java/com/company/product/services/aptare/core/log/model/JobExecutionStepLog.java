/*
 * JPA entity for one row of the JobExecutionStepLog table, describing a single step of a job
 * execution: where and under which job it ran, its timing, its current and last states, and how
 * much data it moved. Hibernate reads and writes the fields directly, so the fluent setters, which
 * return this for chaining, play no part in persistence. The database assigns the id on insert.
 * Nothing here links the stored values to each other; whoever fills an instance keeps them
 * consistent.
 */
package com.company.product.services.aptare.core.log.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access lets the setters return this instead of void without breaking the mapping, because
 * Hibernate never calls them.
 */
@Entity
@Table(name = "JobExecutionStepLog")
@Access(AccessType.FIELD)
public class JobExecutionStepLog implements Identifiable {
    /**
     * The value is both the column name and the Java field name, so it can serve as a column or a
     * property name in queries and stay in step with the mapping.
     */
    public static final String JOB_EXECUTION_STEP_ID = "jobExecutionStepId";

    /**
     * Stays null until the row is inserted, because IDENTITY generation takes the value from the
     * database at insert time.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = JOB_EXECUTION_STEP_ID)
    private Long jobExecutionStepId;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "ServerHost")
    private String serverHost;

    @Basic
    @Column(name = "JobName")
    private String jobName;

    @Basic
    @Column(name = "Schedule")
    private String schedule;

    @Basic
    @Column(name = "Retention")
    private String retention;

    /**
     * Start and end dates go through a custom Hibernate type named in the annotation rather than
     * the default temporal mapping, so columns and queries must match that type's storage format.
     */
    @Basic
    @Column(name = "StartDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startDate;

    @Basic
    @Column(name = "EndDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime endDate;

    /**
     * Duration is stored on its own and is not computed from startDate and endDate here, so
     * callers must set it to agree with them.
     */
    @Basic
    @Column(name = "Duration")
    private Long duration;

    @Basic
    @Column(name = "JobOptionsSummary")
    private String jobOptionsSummary;

    @Basic
    @Column(name = "Type")
    private Job.TYPE type;

    @Basic
    @Column(name = "CurrentState")
    private JobExecutionStepLog.CURRENT_STATE currentState;

    @Basic
    @Column(name = "LastState")
    private JobExecutionStepLog.LAST_STATE lastState;

    @Basic
    @Column(name = "Repository")
    private String repository;

    @Basic
    @Column(name = "SavepointSize")
    private Long savepointSize;

    @Basic
    @Column(name = "DataTransferred")
    private Long dataTransferred;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    /**
     * Stored by ordinal: WAITING is 0, RUNNING 1, NONE 2, SCANNING 3. Reordering or inserting
     * constants changes the meaning of rows already stored, so new values must go at the end.
     */
    public enum CURRENT_STATE{
        WAITING,
        RUNNING,
        NONE,
        SCANNING;
    }

    /**
     * Stored by ordinal as well: STOPPED is 0, FAILED 1, SUCCEEDED 2, SKIPPED 3, NONE 4. The same
     * append-only rule applies.
     */
    public enum LAST_STATE {
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED,
        NONE
    }

    @Override
    public Long getId() {
        return id;
    }

    public JobExecutionStepLog setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }

    public JobExecutionStepLog setJobExecutionStepId(Long jobExecutionStepId) {
        this.jobExecutionStepId = jobExecutionStepId;
        return this;
    }

    /**
     * Satisfies Identifiable by returning the step name column.
     */
    @Override
    public String getName() {
        return name;
    }

    public JobExecutionStepLog setName(String name) {
        this.name = name;
        return this;
    }

    public String getServerHost() {
        return serverHost;
    }

    public JobExecutionStepLog setServerHost(String serverHost) {
        this.serverHost = serverHost;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public JobExecutionStepLog setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public String getSchedule() {
        return schedule;
    }

    public JobExecutionStepLog setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public String getRetention() {
        return retention;
    }

    public JobExecutionStepLog setRetention(String retention) {
        this.retention = retention;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public JobExecutionStepLog setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public JobExecutionStepLog setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public Long getDuration() {
        return duration;
    }

    public JobExecutionStepLog setDuration(Long duration) {
        this.duration = duration;
        return this;
    }

    public String getJobOptionsSummary() {
        return jobOptionsSummary;
    }

    public JobExecutionStepLog setJobOptionsSummary(String jobOptionsSummary) {
        this.jobOptionsSummary = jobOptionsSummary;
        return this;
    }

    public Job.TYPE getType() {
        return type;
    }

    public JobExecutionStepLog setType(Job.TYPE type) {
        this.type = type;
        return this;
    }

    public JobExecutionStepLog.CURRENT_STATE getCurrentState() {
        return currentState;
    }

    public JobExecutionStepLog setCurrentState(JobExecutionStepLog.CURRENT_STATE currentState) {
        this.currentState = currentState;
        return this;
    }

    public JobExecutionStepLog.LAST_STATE getLastState() {
        return lastState;
    }

    public JobExecutionStepLog setLastState(JobExecutionStepLog.LAST_STATE lastState) {
        this.lastState = lastState;
        return this;
    }

    public String getRepository() {
        return repository;
    }

    public JobExecutionStepLog setRepository(String repository) {
        this.repository = repository;
        return this;
    }

    public Long getSavepointSize() {
        return savepointSize;
    }

    public JobExecutionStepLog setSavepointSize(Long savepointSize) {
        this.savepointSize = savepointSize;
        return this;
    }

    public Long getDataTransferred() {
        return dataTransferred;
    }

    public JobExecutionStepLog setDataTransferred(Long dataTransferred) {
        this.dataTransferred = dataTransferred;
        return this;
    }

    public DateTime getCreated() {
        return created;
    }

    public JobExecutionStepLog setCreated(DateTime created) {
        this.created = created;
        return this;
    }
}
