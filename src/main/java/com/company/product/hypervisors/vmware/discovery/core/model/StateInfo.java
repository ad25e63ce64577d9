/*
 * Persists a state record for the DiscoveryItemStateInfo interface: a status, a state, a
 * pending-change marker, a progress value and an optional alert it owns.
 * createAfterInitialCreationState supplies the starting values for a new record, and cloneInstance
 * yields an unsaved copy with its own alert.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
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
 * The entity name vmwareDiStateInfo is the one to use in JPQL; rows are held in the second-level
 * cache with read-write concurrency.
 */
@Entity(name = "vmwareDiStateInfo")
@Table(name = "vmware_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long         id;
    /**
     * All four scalar columns are non-null, so each must be set before persisting; the factory
     * below sets every one of them.
     */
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
    private Integer      progress;
    /**
     * Cascade ALL saves and deletes the alert with this row, orphanRemoval deletes the previous
     * alert row when setAlert replaces or clears it on a managed instance, and eager fetching
     * loads it with every StateInfo.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert        alert;

    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        /**
         * True for both CREATE_PENDING and CHANGE_PENDING.
         */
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
        NONE,
        UPDATING;

        /**
         * Calling equals on the constant makes a null status return false instead of throwing.
         */
        public static boolean shouldBeContinuedAfterRestart(STATUS status) {
            return UPDATING.equals(status);
        }

        /**
         * UPDATING is the only entry, the same single value that shouldBeContinuedAfterRestart
         * tests.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    /**
     * Example result: changeStatus CREATE_PENDING, status NONE, state OK, progress 0, no alert and
     * no id.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be chained.
     */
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

    @Override
    public Integer getProgress() {
        return progress;
    }

    /**
     * Returns StateInfo so it chains with the setters here.
     */
    @Override
    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public Alert getAlert() {
        return alert;
    }

    @Override
    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    /**
     * The copy has no id and gets its own copy of the alert, so the two rows never share one
     * alert row.
     */
    public StateInfo cloneInstance() {
        return new StateInfo()
        .setAlert(alert != null ? alert.cloneInstance() : null)
        .setState(state)
        .setStatus(status)
        .setProgress(progress)
        .setChangeStatus(changeStatus);
    }
}
