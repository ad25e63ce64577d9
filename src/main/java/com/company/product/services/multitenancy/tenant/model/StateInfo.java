/*
 * Persists the lifecycle state of a record in the TenantStateInfo table: a status, a state, a
 * change status, a progress value, an enabled flag, an optional reason and an optional owned
 * Alert. Two nested enums classify the status and any pending change, and every setter except
 * setId returns the instance for chaining.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.CollectionUtils;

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

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The explicit entity name TenantStateInfo is the name JPQL queries must use for this class.
 */
@Entity(name = "TenantStateInfo")
@Table(name = "TenantStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo {

    /**
     * Classifies pending work. NONE means no change; hasChanges is true for the other two
     * constants, and each of those also has its own test.
     */
    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        public boolean hasChanges() {
            return NONE != this;
        }

        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }

    public enum STATUS {
        NONE, UPDATING, ENABLING, DISABLING;

        /**
         * The list holds UPDATING alone; ENABLING and DISABLING are not treated as intermediate
         * here.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Non-nullable Boolean column, so the field must be set before a fresh instance is flushed.
     */
    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean enabled;

    /**
     * The Alert is owned by this entity. Persist, merge and remove cascade to it, and with
     * orphanRemoval, replacing or clearing it through setAlert deletes the previous Alert row on
     * flush. It is loaded lazily, on first access.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * Nullable, so a state may be recorded without any reason.
     */
    @Basic
    @Column(name = "StateChangeReason", nullable = true)
    private MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason;

    public Alert getAlert() {
        return alert;
    }

    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public StateInfo setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public STATUS getStatus() {
        return status;
    }

    public StateInfo setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public StateInfo setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public CHANGE_STATUS getChangeStatus() {
        return changeStatus;
    }

    public StateInfo setChangeStatus(CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getStateChangeReason() {
        return stateChangeReason;
    }

    public StateInfo setStateChangeReason(final MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) {
        this.stateChangeReason = stateChangeReason;
        return this;
    }
}
