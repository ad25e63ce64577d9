/*
 * Records where work on an Azure discovery item stands, as a Hibernate entity that the item's
 * cascading one-to-one link saves along with it. It keeps three enum values (status, state and
 * change status), a progress number and an optional alert. createAfterInitialCreationState
 * supplies the values a newly created item starts with, and items still in CREATE_PENDING are left
 * out of the count in AzureDiscoveryDao.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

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
 * The entity name is set explicitly, so HQL that names this class directly must use
 * azure_DiscoveryItemsStateInfo rather than StateInfo.
 */
@Entity(name = "azure_DiscoveryItemsStateInfo")
@Table(name = "azure_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {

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
     * With orphan removal, replacing the alert or setting it to null deletes the previous Alert
     * row on flush, and saving or deleting this row does the same to its alert.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * Gives the start values for a new item: CREATE_PENDING, STATUS.NONE, STATE.OK and progress 0.
     * These fill every non-null column except the id, and while the change status stays
     * CREATE_PENDING the DAO count skips the item.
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
     * Persisted by ordinal like the other enums here, so constants must only be added at the end.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * True for CREATE_PENDING and CHANGE_PENDING, and false only for NONE.
         */
        public boolean hasChanges() {
            return this != NONE;
        }

        public boolean createIsPending() {
            return this == CREATE_PENDING;
        }

        public boolean changeIsPending() {
            return this == CHANGE_PENDING;
        }
    }

    public enum STATUS {
        NONE,
        UPDATING;

        /**
         * Builds its list from an array holding only UPDATING, so NONE is not counted as
         * intermediate.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(new STATUS[]{UPDATING});
        }
    }
}
