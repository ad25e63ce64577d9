package com.company.product.hypervisors.vcloud.discovery.core.model;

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
 * State info entity for {@link VcloudDiscoveryItem}.
 *
 */
@Entity(name = "vcloudDiStateInfo")
@Table(name = "vcloud_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {

    /**
     * Describes the state of data (change) processing.
     * Possible values descriptions:
     */
    public static enum CHANGE_STATUS {
        /** No changes to perform */
        NONE,
        /** For case when a {@link VcloudDiscoveryItem} is created, but after initial creation. */
        CREATE_PENDING,
        /** When changes has been detected. */
        CHANGE_PENDING;

        /**
         * Check if there are pending changes.
         *
         * @return true if there are changes, or false otherwise
         */
        public boolean hasChanges() {
            // Any status other than NONE counts as a change, including CREATE_PENDING.
            return NONE != this;
        }

        /**
         * Check if state is: {@link #CREATE_PENDING}.
         *
         * @return true if {@link #CREATE_PENDING}
         */
        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        /**
         * Check if state is: {@link #CHANGE_PENDING}.
         *
         * @return true if {@link #CHANGE_PENDING}
         */
        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }

    /** Enum for describing {@link VcloudDiscoveryItem} status. */
    public static enum STATUS {
        NONE,
        UPDATING;

        /**
         * Check if the located state is of the kind that could be continued after restart.
         *
         * @param status status
         * @return true or false
         */
        public static boolean shouldBeContinuedAfterRestart(STATUS status) {
            // Only UPDATING is resumed after restart. A null status returns false, because equals
            // is called on the constant.
            return UPDATING.equals(status);
        }

        /**
         * Get enumerated value for checking on pending operation based on.
         *
         * @return values to search for on pending operation state
         */
        public static List<STATUS> getIntermediateStates() {
            // Currently the same single status that shouldBeContinuedAfterRestart accepts. A fresh
            // mutable list is built on each call.
            return CollectionUtils.arl(UPDATING);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /** Indicates {@link VcloudDiscoveryItem} status. */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    /** Mid level state term. */
    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    /** Indicates the change state. */
    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    /** Indicates current progress. */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Cascade ALL persists and removes the alert together with this row. orphanRemoval is not set,
     * so replacing the alert through setAlert leaves the previous alert row in place.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * Creates a new initial DI state.
     *
     * @return {@link StateInfo}
     */
    public static StateInfo createAfterInitialCreationState() {
        // Fills every non-null column (status, state, change status, progress), so the result can
        // be persisted directly. Progress starts at 0 and the creation is marked pending.
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }


    public Long getId() {
        return id;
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
