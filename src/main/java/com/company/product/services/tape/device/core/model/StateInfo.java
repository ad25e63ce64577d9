/*
 * Persists the current state of a tape device as a row of TapeDevicesStateInfo. The row holds the
 * activity status, the general state, any pending configuration change, progress, whether the
 * device is attached with the reason for a detach, and an owned alert. Every setter except setId
 * returns this so updates can be chained. The entity is kept in the second-level cache with
 * read-write concurrency.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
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

@Entity
@Table(name = "TapeDevicesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo {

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

    @Basic
    @Column(name = "IsAttached", nullable = false)
    private Boolean isAttached;

    @Basic
    @Column(name = "DetachReason", nullable = true)
    private DETACH_REASON detachReason;

    /**
     * This row owns the alert. With orphan removal, replacing or clearing it through setAlert
     * deletes the previous alert on flush, and saving or deleting this row cascades to it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public Alert getAlert() {
        return alert;
    }

    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    public Boolean getAttached() {
        return isAttached;
    }

    public StateInfo setAttached(Boolean attached) {
        isAttached = attached;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public enum STATUS {
        NONE, UPDATING, READING, WRITING;

        /**
         * Only UPDATING counts as intermediate, and READING and WRITING are not included.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING, RECREATE_PENDING;

        /**
         * True for every constant except NONE, so any pending create, change or recreate counts as
         * a change.
         */
        public boolean hasChanges() {
            return (NONE != this);
        }

        /**
         * A recreate counts as a pending create, so CREATE_PENDING and RECREATE_PENDING both
         * return true while CHANGE_PENDING does not.
         */
        public boolean createIsPending() {
            return (CREATE_PENDING == this) || (RECREATE_PENDING == this);
        }

        public boolean changeIsPending() {
            return (CHANGE_PENDING == this);
        }
    }

    public enum DETACH_REASON {
        USER,
        AUTO,
        TENANT_DISABLE,
        EXPORT_SYSTEM,
        SWITCH_DATABASE,
        ENTER_MAINTENANCE
    }

    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters this returns nothing, and with the identity strategy the database
     * assigns the id on insert.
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

    public DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public StateInfo setDetachReason(DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }

    /**
     * A missing detach reason is treated as a user detach, so only AUTO, TENANT_DISABLE,
     * EXPORT_SYSTEM, SWITCH_DATABASE and ENTER_MAINTENANCE return false. This check does not look
     * at isAttached.
     */
    public boolean isDetachedByUser() {
        return (null == getDetachReason()) || DETACH_REASON.USER.equals(getDetachReason());
    }

    @Override
    public String toString() {
        return "StateInfo{" +
                "id=" + id +
                ", status=" + status +
                ", state=" + state +
                ", changeStatus=" + changeStatus +
                ", progress=" + progress +
                ", isAttached=" + isAttached +
                ", detachReason=" + detachReason +
                ", alert=" + alert +
                '}';
    }
}
