/*
 * Holds state information for a discovery item as a cached JPA entity: a running status, a health
 * state, a pending-change marker, a progress value and an optional alert. New records start from
 * createAfterInitialCreationState, and cloneInstance gives an unsaved copy of the current values.
 * Progress and alert have hand-written accessors that return this, so they chain like the
 * Lombok-generated setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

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

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "proxmoxDiStateInfo")
@Table(name = "proxmox_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class StateInfo implements DiscoveryItemStateInfo {

    public static enum STATUS {
        NONE, UPDATING;

        /**
         * UPDATING is the only status counted as intermediate; NONE is left out.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public static enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        /**
         * True for CREATE_PENDING and CHANGE_PENDING, and false only for NONE.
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

    /**
     * Starting values for a newly created item: a pending create, idle status, OK state and
     * progress 0, with no alert and no id until it is persisted.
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
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    /**
     * The column is non-null but the field is a wrapper type; createAfterInitialCreationState sets
     * it to 0 so a new record meets the constraint.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    // Setting 'orphanRemoval' to 'true' deletes the referenced alert row
    // when the alert is set to 'null'.
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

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

    public StateInfo cloneInstance() {
        // Copies every value except id, so persisting the copy creates a new row. The alert is the
        // same object reference rather than a duplicate.
        return new StateInfo()
                .setAlert(alert)
                .setChangeStatus(changeStatus)
                .setProgress(progress)
                .setState(state)
                .setStatus(status);
    }
}
