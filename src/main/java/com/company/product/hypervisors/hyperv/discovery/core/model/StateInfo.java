/*
 * A JPA entity recording the processing state of one Hyper-V discovery item. It holds the run
 * status (idle or updating), the resulting health state, whether a create or change is still
 * pending, an integer progress value and an optional alert. New instances normally start from
 * createAfterInitialCreationState. That factory fills all four non-nullable columns, so the result
 * can be persisted as is. Setters return this so calls can be chained, as in the factory and in
 * cloneInstance.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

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

@Entity(name = "hypervDiStateInfo")
@Table(name = "hyperv_DiscoveryItemsStateInfo")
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
     * The alert is owned by this row. Cascade ALL persists and deletes it with the state info, and
     * orphanRemoval means that replacing or clearing it through setAlert deletes the old alert row
     * on flush.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * hasChanges is true for either pending value. The two other helpers each test exactly one
     * constant.
     */
    public static enum CHANGE_STATUS {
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

    public static enum STATUS {
        NONE, UPDATING;

        /**
         * UPDATING is the only intermediate status, so the list holds that one element.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(new STATUS[]{UPDATING});
        }
    }

    /**
     * The starting state for a freshly created item: a create is pending, no update is running,
     * health is OK and progress is 0. Both id and alert are left null.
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

    public void setId(final Long id) {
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
    public StateInfo setProgress(final Integer progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public Alert getAlert() {
        return alert;
    }

    @Override
    public StateInfo setAlert(final Alert alert) {
        this.alert = alert;
        return this;
    }

    /**
     * The copy leaves id unset, so it persists as a new row. It gets its own copy of the alert,
     * so the two rows never share one alert row.
     */
    public StateInfo cloneInstance() {
        return new StateInfo()
                .setAlert(alert != null ? alert.cloneInstance() : null)
                .setChangeStatus(changeStatus)
                .setProgress(progress)
                .setState(state)
                .setStatus(status);
    }

}
