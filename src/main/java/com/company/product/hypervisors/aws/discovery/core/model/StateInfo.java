/*
 * Persists the progress record of a discovery item in aws_DiscoveryItemsStateInfo. The record
 * holds a status, a Stateful state, a change status, a progress value and an optional Alert.
 * createAfterInitialCreationState builds the starting record, and the two enums carry the rules
 * for reading it. The alert is owned by this record and follows its lifecycle.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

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
 * Queries must use the entity name awsDiStateInfo rather than the class name.
 */
@Entity(name = "awsDiStateInfo")
@Table(name = "aws_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * Any pending value counts: CREATE_PENDING gives true here and from createIsPending, but
         * false from changeIsPending.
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
        NONE(),
        UPDATING();


        /**
         * Built from UPDATING alone, so NONE is not treated as an intermediate state.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl
                    (
                            UPDATING
                    );
        }
    }

    /**
     * Fills every required column except the database-assigned id, using CREATE_PENDING, NONE, OK
     * and progress 0, and leaves alert null, so the result can be persisted as it is.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    private StateInfo.STATUS status;

    @Basic
    @Column(name = "State", nullable=false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Cascade ALL with orphan removal means the alert is saved and deleted along with this record,
     * and replacing or clearing it through setAlert deletes the old Alert row on flush; EAGER
     * loads it together with the record.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters it returns nothing, so it cannot be chained.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public StateInfo.STATUS getStatus() {
        return status;
    }

    public StateInfo setStatus(StateInfo.STATUS status) {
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

    public StateInfo setChangeStatus(StateInfo.CHANGE_STATUS changeStatus) {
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
