/*
 * Persists the current lifecycle state of a backup repository: its running operation, pending
 * configuration change, attachment and detach reason, interrupt flags, federated lock state and an
 * optional owned Alert. Nested enums name the allowed values and carry small predicates that
 * classify them for callers. Fluent setters return the instance so cloneInstance and updateItem
 * can chain them; both copy the same fifteen fields and leave id, alert and masterTenantVid alone.
 * isDetachedByUser and canBeInterrupted derive their answers from the stored detach reason, status
 * and interrupt flag.
 */
package com.company.product.services.backup.repository.model;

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

/**
 * JPQL queries must use the entity name BrStateInfo, not the class name; field access lets
 * Hibernate fill fields without calling setters.
 */
@Entity(name = "BrStateInfo")
@Table(name = "BackupRepositoryStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name ="Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name ="State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name ="ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    @Basic
    @Column(name = "IsAttached", nullable = false)
    private Boolean isAttached;

    @Basic
    @Column(name = "IsConsistent", nullable = false)
    private Boolean isConsistent;

    @Basic
    @Column(name = "Licensed", nullable = false)
    private Boolean licensed;

    /**
     * The only nullable enum column besides the federated reason; isDetachedByUser reads null as a
     * user detach.
     */
    @Basic
    @Column(name ="DetachReason", nullable = true )
    private DETACH_REASON detachReason;

    /**
     * Loaded lazily and owned by this row: cascade ALL saves and deletes the Alert with it, and
     * orphanRemoval deletes a previously linked Alert once setAlert replaces it or sets null and
     * the change is flushed.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * Read by canBeInterrupted together with status; being unboxed there, it must hold a value.
     */
    @Basic
    @Column(name = "InterruptSpaceReclaim", nullable = false)
    private Boolean interruptSpaceReclaim;

    @Basic
    @Column(name = "SpaceReclaimInterrupted", nullable = false)
    private Boolean spaceReclaimInterrupted;

    @Basic
    @Column(name = "MaintenanceInterrupted", nullable = false)
    private Boolean maintenanceInterrupted;

    /**
     * Nullable, and copied by neither cloneInstance nor updateItem, so it only changes through its
     * own setter.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "AttachRetryCount", nullable = false)
    private Integer attachRetryCount;

    @Basic
    @Column(name ="FederatedRepositoryState", nullable = false)
    private FEDERATED_REPOSITORY_STATE federatedRepositoryState;

    @Basic
    @Column(name ="FederatedRepositoryStateReason", nullable = true)
    private FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason;

    /**
     * Stored by ordinal, so new constants belong at the end.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        IMPORT_PENDING,
        RECREATE_PENDING;

        public boolean hasChanges() {
            // True for every pending kind, e.g. IMPORT_PENDING or RECREATE_PENDING.
            return NONE != this;
        }


        public boolean createIsPending() {
            // Recreate counts as a create, so creation handling needs a single check for both.
            return CREATE_PENDING == this || RECREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            // Only CHANGE_PENDING; a create or import is not a change here.
            return CHANGE_PENDING == this;
        }

        public boolean importIsPending() {
            return IMPORT_PENDING == this;
        }
    }

    public enum STATUS {
        NONE,
        UPDATING,
        SELF_HEALING,
        SPACE_RECLAIM,
        VERIFY_BACKUPS,
        STOPPING_SELF_HEALING,
        STOPPING_SPACE_RECLAIM,
        STOPPING_VERIFY_BACKUPS,
        REPAIRING,
        MIGRATING;

        public static boolean shouldBeContinuedAfterRestart(STATUS status) {
            // Only these two statuses resume after a restart; a null status gives false because
            // equals(null) is false.
            return UPDATING.equals(status) ||
                    SPACE_RECLAIM.equals(status);
        }

        public static List<STATUS> getIntermediateStates() {
            // Every constant except NONE, in declaration order, built anew on each call; a
            // constant added to STATUS is not included unless listed here.
            return CollectionUtils.arl(new STATUS[]{
                    UPDATING,
                    SELF_HEALING,
                    SPACE_RECLAIM,
                    VERIFY_BACKUPS,
                    STOPPING_SELF_HEALING,
                    STOPPING_SPACE_RECLAIM,
                    STOPPING_VERIFY_BACKUPS,
                    REPAIRING,
                    MIGRATING
            });
        }
    }

    public enum DETACH_REASON {
        USER,
        AUTO,
        TENANT_DISABLE,
        SCHEDULED,
        SELF_HEAL,
        VERIFICATION,
        SPACE_RECLAIM,
        EXPORT_SYSTEM,
        POWER_OFF_TRANSPORTER,
        SWITCH_DATABASE,
        ENTER_MAINTENANCE;

        public static List<DETACH_REASON> getMaintenanceReasons() {
            // Three of the eleven reasons count as maintenance; USER, AUTO and the system-driven
            // reasons do not.
            return CollectionUtils.arl(new DETACH_REASON[]{
                    SELF_HEAL,
                    VERIFICATION,
                    SPACE_RECLAIM
            });
        }
    }

    /**
     * Also ordinal-stored; LOCKED is the only non-default value.
     */
    public enum FEDERATED_REPOSITORY_STATE {
        NONE,
        LOCKED
    }

    public enum FEDERATED_REPOSITORY_STATE_REASON {
        USER,
        AUTO
    }

    /**
     * Defaults to FALSE so a new instance satisfies the non-nullable column without a setter call.
     */
    @Basic
    @Column(name ="ImportApprovalPending", nullable = false)
    private Boolean importApprovalPending = Boolean.FALSE;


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

    public DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public StateInfo setDetachReason(DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }

    public Boolean getConsistent() {
        return isConsistent;
    }

    public StateInfo setConsistent(Boolean isConsistent) {
        this.isConsistent = isConsistent;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public StateInfo setInterruptSpaceReclaim(Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }

    public Boolean getSpaceReclaimInterrupted() {
        return spaceReclaimInterrupted;
    }

    public StateInfo setSpaceReclaimInterrupted(Boolean spaceReclaimInterrupted) {
        this.spaceReclaimInterrupted = spaceReclaimInterrupted;
        return this;
    }

    public Boolean getMaintenanceInterrupted() {
        return maintenanceInterrupted;
    }

    public StateInfo setMaintenanceInterrupted(Boolean maintenanceInterrupted) {
        this.maintenanceInterrupted = maintenanceInterrupted;
        return this;
    }

    public Boolean getLicensed() {
        return licensed;
    }

    public StateInfo setLicensed(Boolean licensed) {
        this.licensed = licensed;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public StateInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public Integer getAttachRetryCount() {
        return attachRetryCount;
    }

    public StateInfo setAttachRetryCount(Integer attachRetryCount) {
        this.attachRetryCount = attachRetryCount;
        return this;
    }

    public StateInfo resetAttachRetryCount() {
        // Sets the counter straight to 0 and returns this, so it can sit inside a setter chain.
        this.attachRetryCount = 0;
        return this;
    }

    public FEDERATED_REPOSITORY_STATE getFederatedRepositoryState() {
        return federatedRepositoryState;
    }

    public StateInfo setFederatedRepositoryState(FEDERATED_REPOSITORY_STATE federatedState) {
        this.federatedRepositoryState = federatedState;
        return this;
    }

    public FEDERATED_REPOSITORY_STATE_REASON getFederatedRepositoryStateReason() {
        return federatedRepositoryStateReason;
    }

    public StateInfo setFederatedRepositoryStateReason(FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason) {
        this.federatedRepositoryStateReason = federatedRepositoryStateReason;
        return this;
    }

    public boolean isDetachedByUser() {
        // A missing reason is treated as user-initiated, so null and USER give true while AUTO or
        // any maintenance reason gives false.
        return this.detachReason == null || DETACH_REASON.USER.equals(this.detachReason);
    }

    public boolean canBeInterrupted() {
        // The status must be SPACE_RECLAIM or STOPPING_SPACE_RECLAIM as well as the flag being
        // set, e.g. flag true with status VERIFY_BACKUPS gives false.
        return interruptSpaceReclaim && (STATUS.SPACE_RECLAIM.equals(status) || STATUS.STOPPING_SPACE_RECLAIM.equals(status));
    }

    public Boolean getImportApprovalPending() {
        return importApprovalPending;
    }

    public StateInfo setImportApprovalPending(Boolean importApprovalPending) {
        this.importApprovalPending = importApprovalPending;
        return this;
    }

    public StateInfo cloneInstance() {
        // Builds a fresh instance with a null id; alert and masterTenantVid are not copied, so the
        // copy has neither, and nulls carry over as nulls since these setters have no guards.
        return new StateInfo().setAttached(isAttached)
                .setChangeStatus(changeStatus)
                .setConsistent(isConsistent)
                .setDetachReason(detachReason)
                .setInterruptSpaceReclaim(interruptSpaceReclaim)
                .setLicensed(licensed)
                .setMaintenanceInterrupted(maintenanceInterrupted)
                .setProgress(progress)
                .setSpaceReclaimInterrupted(spaceReclaimInterrupted)
                .setState(state)
                .setStatus(status)
                .setAttachRetryCount(attachRetryCount)
                .setFederatedRepositoryState(federatedRepositoryState)
                .setFederatedRepositoryStateReason(federatedRepositoryStateReason)
                .setImportApprovalPending(importApprovalPending);
    }

    public void updateItem(StateInfo stateInfo) {
        // Overwrites this row's values in place, reading the other instance's fields directly; id,
        // alert and masterTenantVid keep their current values, so this call never replaces the
        // owned Alert or triggers its orphan removal.
        setAttached(stateInfo.isAttached)
                .setChangeStatus(stateInfo.changeStatus)
                .setConsistent(stateInfo.isConsistent)
                .setDetachReason(stateInfo.detachReason)
                .setInterruptSpaceReclaim(stateInfo.interruptSpaceReclaim)
                .setLicensed(stateInfo.licensed)
                .setMaintenanceInterrupted(stateInfo.maintenanceInterrupted)
                .setProgress(stateInfo.progress)
                .setSpaceReclaimInterrupted(stateInfo.spaceReclaimInterrupted)
                .setState(stateInfo.state)
                .setStatus(stateInfo.status)
                .setAttachRetryCount(stateInfo.attachRetryCount)
                .setFederatedRepositoryState(stateInfo.federatedRepositoryState)
                .setFederatedRepositoryStateReason(stateInfo.federatedRepositoryStateReason)
                .setImportApprovalPending(stateInfo.importApprovalPending);
    }
}
