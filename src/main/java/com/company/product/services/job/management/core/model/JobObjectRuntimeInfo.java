/*
 * Stores a job object's runtime state as a row of JobObjectRuntimeInfo: a required status and an
 * optional isolated network identifier, read and written through plain getters and void setters.
 */
package com.company.product.services.job.management.core.model;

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

/**
 * Entity holding the runtime info of a job object.
 */
@Entity
@Table(name = "JobObjectRuntimeInfo")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobObjectRuntimeInfo implements Identifiable {

    /**
     * Persisted with JPA's default enum mapping, which is by ordinal unless a converter applies,
     * so new constants belong at the end to keep stored rows meaning the same.
     */
    public enum STATUS {
        WAITING,
        STARTING,
        RUNNING_VM,
        FAILED,
        DISCARDING,
        DISCARDED
    };

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    // Identifier of the isolated network
    @Basic
    @Column(name = "IsolatedNetworkIdentifier", nullable = true)
    private String isolatedNetworkIdentifier;

    /**
     * Declared non-nullable, so a status must be set before insert.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        // Returns the same constant whatever the state, so the name never identifies a particular
        // row.
        return "common.na";
    }

    public String getIsolatedNetworkIdentifier() {
        return isolatedNetworkIdentifier;
    }

    public void setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
        this.isolatedNetworkIdentifier = isolatedNetworkIdentifier;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }
}
