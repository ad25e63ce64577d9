/*
 * Persists the status record of a discovery item: the status of an ongoing operation, the overall
 * state, the kind of pending change, a progress counter and an optional alert.
 * createAfterInitialCreationState builds the starting record for a newly created item. The enum
 * helpers answer whether a change is pending and whether a status should resume after a restart.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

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

@Entity(name = "OracleRmanDiStateInfo")
@Table(name = "oraclerman_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING, // an object was created
        CHANGE_PENDING; // an object was changed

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
         * Only UPDATING returns true. A null status returns false because UPDATING.equals(null) is
         * false.
         */
        public static boolean shouldBeContinuedAfterRestart(STATUS status) {
            return UPDATING.equals(status);
        }

        /**
         * A new list is built on every call, and UPDATING is its only member.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    /**
     * Sets all four non-null columns (CREATE_PENDING, NONE, OK, progress 0), so the result can be
     * persisted at once. The alert stays null and the id stays unset.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    //----------------------------------------------------------------------

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    /**
     * Non-null column. The discovery item reads INACCESSIBLE or ERROR here as not accessible.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    //----------------------------------------------------------------------

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * orphanRemoval deletes the previous Alert row on flush when setAlert replaces it or sets it
     * to null. Cascade ALL saves a new alert together with this record.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    ///////////////////////////////////////////////////////////////////////////
    // Getters & Setters
    ///////////////////////////////////////////////////////////////////////////

    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters, this returns void and cannot be chained.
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
     * There is no range check, so any Integer, including null, is accepted. The column itself
     * rejects null on flush.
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
}
