/*
 * JPA entity that links one Activity to the job execution it tracks, storing that execution's id
 * and the number of items the run covers. Field access maps columns directly from the fields. The
 * Hibernate second-level cache holds instances under a read-write strategy. Setters return this,
 * so a new instance can be built in one chained expression.
 */
package com.company.product.services.activity.core.integration.job.model;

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

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityJobRun")
public class ActivityJobRun implements ActivitySpecific {
    /**
     * This is the Java field name jobExecutionId, not the column name JobExecutionId. It is passed
     * as an attribute name when an ActivityJobRun is looked up by its execution id.
     */
    public static final String COLUMN_JOB_EXECUTION_ID = "jobExecutionId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Cascade ALL makes JPA persist, merge and remove operations on this entity propagate to its
     * Activity, and eager fetching loads the Activity with it. The join column is not nullable, so
     * an Activity must be set before saving.
     */
    @Basic
    @OneToOne (cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "JobExecutionId", nullable = false)
    private Long jobExecutionId;

    @Basic
    @Column(name = "ItemCount")
    private Integer itemCount;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityJobRun setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Delegates to the linked Activity, so this throws NullPointerException while no activity is
     * set.
     */
    @Override
    public String getName() {
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityJobRun setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public ActivityJobRun setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public ActivityJobRun setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
        return this;
    }
}
