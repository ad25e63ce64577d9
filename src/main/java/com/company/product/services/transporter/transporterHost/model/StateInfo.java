/*
 * Persists the lifecycle state of one remote node as a second-level-cached JPA entity: a change
 * status, an activity status, a health state, a progress value, an optional alert and an
 * auto-power-off flag. The two factories build fresh rows that differ only in change status. Every
 * setter returns the instance, so the factories and the copy routine chain them. cloneInstance and
 * updateItem both go through one private copy routine, which copies every field except the id.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful.STATE;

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

import static com.company.product.utils.CollectionUtils.arl;

@Entity(name = "RnStateInfo")
@Table(name = "RemoteNodesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements Identifiable {

    /**
     * Filled in by the database identity column on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The five columns from here on are declared non-null, so a row saved with any of them unset
     * is rejected; both factories set all five.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Lazily loaded and owned by this row: with cascade ALL and orphan removal, saving or deleting
     * this entity saves or deletes the alert, and an alert dropped from this field is deleted.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    @Basic
    @Column(name = "WasAutoPoweredOff", nullable = false)
    private Boolean wasAutoPoweredOff;

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        DEPLOY_PENDING;

        /**
         * Returns NONE and CHANGE_PENDING, leaving out CREATE_PENDING and DEPLOY_PENDING.
         */
        public static List<CHANGE_STATUS> getDeployedStatuses() {
            return arl(NONE, CHANGE_PENDING);
        }

        /**
         * True for each of the three pending values, false only for NONE.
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

        public boolean deployIsPending() {
            return DEPLOY_PENDING == this;
        }
    }

    public enum STATUS {
        NONE,
        UPDATING,
        REFRESHING;

        public boolean isUpdating() {
            return UPDATING.equals(this);
        }

        /**
         * Holds only UPDATING; REFRESHING is not counted as intermediate.
         */
        public static List<STATUS> getIntermediateStates(){
            return arl(UPDATING);
        }
    }

    /**
     * Starts with CREATE_PENDING, NONE status, OK state, progress 0 and the flag false; the alert
     * stays null.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(STATE.OK)
                .setProgress(0)
                .setWasAutoPoweredOff(false);
    }

    /**
     * Same as createAfterInitialCreationState except that the change status is DEPLOY_PENDING.
     */
    public static StateInfo createAfterInitialDeploymentState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.DEPLOY_PENDING)
                .setStatus(STATUS.NONE)
                .setState(STATE.OK)
                .setProgress(0)
                .setWasAutoPoweredOff(false);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Always null; this entity carries no name of its own.
        return null;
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

    public STATE getState() {
        return state;
    }

    public StateInfo setState(STATE state) {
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

    public Integer getProgress() {
        return progress;
    }

    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    public Boolean getWasAutoPoweredOff() {
        return wasAutoPoweredOff;
    }

    public StateInfo setWasAutoPoweredOff(Boolean wasAutoPoweredOff) {
        this.wasAutoPoweredOff = wasAutoPoweredOff;
        return this;
    }

    /**
     * The id is not copied, so saving the clone makes a new row. The alert is a copy of its own,
     * so the two rows never share one alert row.
     */
    public StateInfo cloneInstance() {
        StateInfo clone = new StateInfo();
        clone.update(this);

        return clone;
    }

    /**
     * Overwrites every field but the id in place with the values of newItem; since the alert is
     * replaced by a fresh copy, the alert row held before becomes an orphan and is deleted on
     * flush.
     */
    public void updateItem(StateInfo newItem) {
        this.update(newItem);
    }

    private void update(StateInfo newItem) {
        // A null alert in the source clears the target's alert rather than keeping the old one.
        this.setAlert(newItem.getAlert() != null ? newItem.getAlert().cloneInstance() : null)
                .setChangeStatus(newItem.getChangeStatus())
                .setProgress(newItem.getProgress())
                .setState(newItem.getState())
                .setStatus(newItem.getStatus())
                .setWasAutoPoweredOff(newItem.getWasAutoPoweredOff());
    }
}
