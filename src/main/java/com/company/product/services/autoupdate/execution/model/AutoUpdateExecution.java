/*
 * Persists one auto-update run as a cached JPA entity. It records the run's name and lifecycle
 * state, when it started, when transporter updating started and when it finished. It also holds an
 * optional failure reason and how many of the total transporters were updated. Most setters return
 * the entity so calls can be chained, and the STATE helpers classify a state without needing an
 * instance.
 */
package com.company.product.services.autoupdate.execution.model;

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

@Entity
@Table(name = "AutoUpdateExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AutoUpdateExecution implements Identifiable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;
    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private org.joda.time.DateTime started;
    @Column(name = "updateTransporterStarted")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private org.joda.time.DateTime updateTransporterStarted;
    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private org.joda.time.DateTime finished;
    @Basic
    @Column(name = "FailureReason", nullable = true)
    private String failureReason;
    @Basic
    @Column(name = "TransporterUpdatedCount", nullable = true)
    private Integer transporterUpdatedCount;
    @Basic
    @Column(name = "TransporterTotal", nullable = true)
    private Integer transporterTotal;

    public enum STATE {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED;

        /**
         * A null, CREATED or RUNNING state gives false; only the three end states give true.
         */
        public static boolean isTerminal(STATE state) {
            return STOPPED == state || FAILED == state || SUCCEEDED == state;
        }

        public static boolean isJustCreated(STATE state) {
            return CREATED == state;
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public AutoUpdateExecution setName(String name) {
        this.name = name;
        return this;
    }

    public org.joda.time.DateTime getStarted() {
        return started;
    }

    public AutoUpdateExecution setStarted(org.joda.time.DateTime started) {
        this.started = started;
        return this;
    }

    public org.joda.time.DateTime getUpdateTransporterStarted() {
        return updateTransporterStarted;
    }

    public AutoUpdateExecution setUpdateTransporterStarted(org.joda.time.DateTime updateTransporterStarted) {
        this.updateTransporterStarted = updateTransporterStarted;
        return this;
    }

    public STATE getState() {
        return state;
    }

    /**
     * Comparing from the constant side makes a null state return false instead of throwing.
     */
    public boolean isSucceeded() {
        return STATE.SUCCEEDED.equals(state);
    }

    /**
     * Performs no transition check, so any state, including null, can be set in any order.
     */
    public AutoUpdateExecution setState(STATE state) {
        this.state = state;
        return this;
    }

    public org.joda.time.DateTime getFinished() {
        return finished;
    }

    public AutoUpdateExecution setFinished(org.joda.time.DateTime finished) {
        this.finished = finished;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public AutoUpdateExecution setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public Integer getTransporterUpdatedCount() {
        return transporterUpdatedCount;
    }

    public AutoUpdateExecution setTransporterUpdatedCount(Integer transporterUpdatedCount) {
        this.transporterUpdatedCount = transporterUpdatedCount;
        return this;
    }

    public Integer getTransporterTotal() {
        return transporterTotal;
    }

    public AutoUpdateExecution setTransporterTotal(Integer transporterTotal) {
        this.transporterTotal = transporterTotal;
        return this;
    }

    @Override
    public String toString() {
        // Shows only the start time, and prints null before it is set.
        return "Auto update execution started=" + started;
    }
}
