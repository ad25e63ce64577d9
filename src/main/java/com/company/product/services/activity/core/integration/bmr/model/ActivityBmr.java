/*
 * JPA entity of the ActivityBmr table that links one activity to the uuid of a BMR operation and
 * serves as that activity's ActivitySpecific. getUuid gives the operation uuid and getName the
 * activity's name. The setters return this so calls can be chained.
 */
package com.company.product.services.activity.core.integration.bmr.model;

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

/**
 * The activity of a bare-metal recovery (BMR) operation, such as getting the recovery ISO: the uuid of
 * the operation running it, set once the operation is registered.
 */
@Entity
@Access(value = AccessType.FIELD)
@Table(name = "ActivityBmr")
public class ActivityBmr implements ActivitySpecific {

    /**
     * The database identity column fills it on insert; it is null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "OperationUuid")
    private String operationUuid;

    /**
     * A required link to the activity, loaded eagerly; CascadeType.ALL makes persisting or
     * removing this row do the same to the activity.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getUuid() {
        return operationUuid;
    }

    @Override
    public String getName() {
        // Null when no activity is set, as before setActivity.
        return activity == null ? null : activity.getName();
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityBmr setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityBmr setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }
}
