/*
 * JPA entity for one row of SiteRecoveryActionExecutions, recording how a single site recovery
 * action ran inside a job execution. Each row belongs to one JobExecution and stores the action's
 * uuid, type, position, state and progress, with start and finish times kept as millisecond longs
 * through a custom Hibernate type. Setters return the entity so calls can be chained, and the
 * string constants name mapped fields for queries. The nested STATE enum treats every value except
 * RUNNING as terminal.
 */
package com.company.product.services.job.siteRecoveryActionExecution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name="SiteRecoveryActionExecutions")
@Access(value= AccessType.FIELD)
public class SiteRecoveryActionExecution implements Identifiable {
    /**
     * These are Java field names, not column names, so each must stay equal to the field it names
     * below.
     */
    public static final String ID_FIELD = "id";
    public static final String JOB_EXECUTION_FIELD = "jobExecution";
    public static final String ACTION_UUID_FIELD = "actionUuid";

    /**
     * The database assigns the id on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column (name="Id")
    private Long id;
    
    /**
     * Required owner; many action executions may point at the same job execution.
     */
    @ManyToOne
    @JoinColumn(name="JobExecutionId", nullable=false)
    private JobExecution jobExecution;

    @Basic
    @Column(name="ActionUuid", nullable=false)
    private String actionUuid;
    
    @Basic
    @Column(name="ActionType", nullable=false)
    private SiteRecoveryAction.TYPE actionType;
    
    @Basic
    @Column(name = "ActionPosition", nullable = false)
    private Integer actionPosition;

    /**
     * Stored by ordinal as well; a new STATE constant must go at the end to keep existing rows
     * readable.
     */
    @Basic
    @Column(name="State", nullable=false)
    private STATE state;

    @Basic
    @Column(name="Progress", nullable=false)
    private Integer progress;
    
    /**
     * Nullable; the custom type stores the time as epoch milliseconds in a long column, and
     * finished uses the same mapping.
     */
    @Column(name="started")
    @Type(type="com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name="finished")
    @Type(type="com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Name is the id as text, so it reads "null" until the entity is saved.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    public SiteRecoveryActionExecution setId (Long id) {
        this.id = id;
        return this;
    }
    
    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public SiteRecoveryActionExecution setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public String getActionUuid() {
        return actionUuid;
    }

    public SiteRecoveryActionExecution setActionUuid(String actionUuid) {
        this.actionUuid = actionUuid;
        return this;
    }
    
    public SiteRecoveryAction.TYPE getActionType() {
        return actionType;
    }

    public SiteRecoveryActionExecution setActionType(SiteRecoveryAction.TYPE actionType) {
        this.actionType = actionType;
        return this;
    }

    public Integer getActionPosition() {
        return actionPosition;
    }

    public SiteRecoveryActionExecution setActionPosition(Integer actionPosition) {
        this.actionPosition = actionPosition;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public SiteRecoveryActionExecution setState(STATE state) {
        this.state = state;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public SiteRecoveryActionExecution setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public SiteRecoveryActionExecution setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public DateTime getFinished() {
        return finished;
    }

    public SiteRecoveryActionExecution setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public enum STATE {
        RUNNING, STOPPED, FAILED, SUCCEEDED, SKIPPED;
        /**
         * The static form accepts null and returns false for it, just as for RUNNING.
         */
        public static boolean isTerminal(STATE state) {
            return STOPPED == state || FAILED == state || SUCCEEDED == state || SKIPPED == state;
        }

        public boolean isTerminal() {
            return isTerminal(this);
        }
    }
}
