/*
 * JPA entity for one row of SiteRecoveryActionItemExecutions, recording how one item, given by vid
 * and name, ran inside a parent SiteRecoveryActionExecution. It mirrors the parent's layout: a
 * required position, state and progress, plus start and finish times stored as millisecond longs
 * through a custom Hibernate type. Setters return the entity for chaining, and the string
 * constants name fields for queries. Its STATE enum has the same constants and terminal rule as
 * the parent's, but it is a separate type and the two cannot be assigned to each other.
 */
package com.company.product.services.job.siteRecoveryActionExecution.model;

import com.company.product.services.core.model.Identifiable;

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
@Table(name="SiteRecoveryActionItemExecutions")
@Access(value= AccessType.FIELD)
public class SiteRecoveryActionItemExecution implements Identifiable {
    /**
     * Java field names for queries; ACTION_EXECUTION_FIELD must match the parent reference field
     * exactly.
     */
    public static final String ACTION_EXECUTION_FIELD = "siteRecoveryActionExecution";
    public static final String ITEM_VID_FIELD = "itemVid";

    /**
     * Assigned by the database on insert; null before the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column (name="Id")
    private Long id;
    
    /**
     * Required parent; many items may belong to one action execution.
     */
    @ManyToOne
    @JoinColumn(name="SiteRecoveryActionExecutionId", nullable=false)
    private SiteRecoveryActionExecution siteRecoveryActionExecution;

    @Basic
    @Column(name="ItemVid", nullable=false)
    private String itemVid;

    @Basic
    @Column(name="ItemName", nullable=false)
    private String itemName;
    
    /**
     * Order of the item within its parent action execution; required.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name="State", nullable=false)
    private STATE state;

    @Basic
    @Column(name="Progress", nullable=false)
    private Integer progress;
    
    /**
     * Nullable times saved as epoch milliseconds in long columns by the custom type; finished is
     * mapped the same way.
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
     * Returns the id as text, which is "null" before the first save.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    public SiteRecoveryActionItemExecution setId (Long id) {
        this.id = id;
        return this;
    }
    
    /**
     * Returns the owning SiteRecoveryActionExecution; the mapping uses field access, so this
     * getter's name has no effect on persistence.
     */
    public SiteRecoveryActionExecution getSiteRecoveryActionItemExecution() {
        return siteRecoveryActionExecution;
    }

    public SiteRecoveryActionItemExecution setSiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) {
        this.siteRecoveryActionExecution = siteRecoveryActionExecution;
        return this;
    }

    public String getItemVid() {
        return itemVid;
    }

    public SiteRecoveryActionItemExecution setItemVid(String itemVid) {
        this.itemVid = itemVid;
        return this;
    }
    
    public String getItemName() {
        return itemName;
    }

    public SiteRecoveryActionItemExecution setItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public SiteRecoveryActionItemExecution setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public SiteRecoveryActionItemExecution setState(STATE state) {
        this.state = state;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public SiteRecoveryActionItemExecution setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public SiteRecoveryActionItemExecution setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public DateTime getFinished() {
        return finished;
    }

    public SiteRecoveryActionItemExecution setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public enum STATE {
        RUNNING, STOPPED, FAILED, SUCCEEDED, SKIPPED;
        /**
         * Null and RUNNING both give false; the other four states give true.
         */
        public static boolean isTerminal(STATE state) {
            return STOPPED == state || FAILED == state || SUCCEEDED == state || SKIPPED == state;
        }

        public boolean isTerminal() {
            return isTerminal(this);
        }
    }
}
