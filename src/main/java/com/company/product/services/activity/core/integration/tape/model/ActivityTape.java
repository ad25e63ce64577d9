/*
 * Persistent record of one tape operation activity, tied one-to-one to its Activity row and found
 * through the operation uuid. The same uuid serves as both its uuid and its name. Setters return
 * this, so a record can be built in a single chain before it is saved.
 */
package com.company.product.services.activity.core.integration.tape.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A tape operation activity (scanning, erasing, reading or writing a cartridge), found by the uuid of
 * the tape operation its events carry. Enums are stored by ordinal.
 */
@Entity
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityTape")
public class ActivityTape implements ActivitySpecific {

    /**
     * Stored by ordinal (SCAN 0, ERASE 1, READ 2, WRITE 3), so reordering or inserting constants
     * would change the meaning of rows already saved.
     */
    public enum RUN_TYPE {
        SCAN, ERASE, READ, WRITE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Cascade ALL carries persist, merge and remove from this record on to its Activity. Eager
     * fetch loads that Activity with every record, and the join column can never be null.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "RunType", nullable = false)
    private RUN_TYPE runType;

    /**
     * Nullable, unlike the other columns, so a record may exist without a cartridge id.
     */
    @Basic
    @Column(name = "TapeCartridgeId")
    private Long tapeCartridgeId;

    /**
     * Required: this value is both the record's uuid and its name, and events are matched to the
     * record through it.
     */
    @Basic
    @Column(name = "OperationUuid", nullable = false)
    private String operationUuid;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityTape setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * The uuid of the tape operation.
     */
    @Override
    public String getUuid() {
        return operationUuid;
    }

    /**
     * The name shown for the record is the operation uuid as well, not a readable label.
     */
    @Override
    public String getName() {
        return operationUuid;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityTape setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    public ActivityTape setRunType(RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public Long getTapeCartridgeId() {
        return tapeCartridgeId;
    }

    public ActivityTape setTapeCartridgeId(Long tapeCartridgeId) {
        this.tapeCartridgeId = tapeCartridgeId;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityTape setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }
}
