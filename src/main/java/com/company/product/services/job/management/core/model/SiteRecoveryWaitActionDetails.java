/*
 * Stores the settings of a wait step as one row: a generated id, a time unit chosen from the
 * nested enum and a non-null amount of that unit. The chaining setters return this, and toString
 * prints the three fields on separate lines.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * This class contains the parameters of a site recovery wait step.
 */
@Entity
@Table(name = "SiteRecoveryWaitActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryWaitActionDetails {
    public enum TIME_TO_WAIT_TYPE {
        MINUTE, HOUR
    }

    /**
     * Unique ID of the wait action details.
     */
    @SuppressWarnings("unused")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Unit in which the amount of time to wait is expressed.
     */
    @SuppressWarnings("unused")
    @Basic
    @Column(name = "TimeToWaitType", nullable = false)
    private TIME_TO_WAIT_TYPE timeToWaitType;

    /**
     * Amount of time to wait, counted in timeToWaitType units. For example, 2 with HOUR means two
     * hours. It must be non-null before flush.
     */
    @SuppressWarnings("unused")
    @Basic
    @Column(name = "TimeToWait", nullable = false)
    private Integer timeToWait;

    public Long getId() {
        return id;
    }

    public SiteRecoveryWaitActionDetails setId(Long id) {
        this.id = id;
        return this;
    }

    public TIME_TO_WAIT_TYPE getTimeToWaitType() {
        return timeToWaitType;
    }

    public SiteRecoveryWaitActionDetails setTimeToWaitType(TIME_TO_WAIT_TYPE timeToWaitType) {
        this.timeToWaitType = timeToWaitType;
        return this;
    }

    public Integer getTimeToWait() {
        return timeToWait;
    }

    public SiteRecoveryWaitActionDetails setTimeToWait(Integer timeToWait) {
        this.timeToWait = timeToWait;
        return this;
    }

    /**
     * Places each field on its own line, and the closing brace follows timeToWait with no newline
     * between them.
     */
    @Override
    public String toString() {
        return "SiteRecoveryWaitActionDetails{\n" +
                " id=" + id + ",\n" +
                " timeToWaitType=" + timeToWaitType + ",\n" +
                " timeToWait=" + timeToWait +
                "}";
    }
}
