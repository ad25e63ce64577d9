/*
 * Persists the status, state, pending change marker and progress of a Backblaze discovery item,
 * plus an optional alert, as a separate JPA entity cached read-write. New items start from the
 * factory's initial values. The nested enums say which statuses are in flight and which change
 * markers are still pending.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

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
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter @Setter
@Accessors(chain = true)
@Entity(name = "backblazeDiStateInfo")
@Table(name = "backblaze_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeStateInfo implements DiscoveryItemStateInfo
{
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
     * Progress is a non-null column. A new record starts at zero through
     * createAfterInitialCreationState.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;
    /**
     * The alert is loaded with this row and owned by it. Because of the cascade and orphan
     * removal, replacing or clearing it through setAlert deletes the old alert row on flush.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * Starts a new item as healthy (OK), with no running status, zero progress and a create still
     * pending. This sets every non-null column and leaves the alert empty.
     */
    public static BackblazeStateInfo createAfterInitialCreationState()
    {
        return new BackblazeStateInfo().setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    /**
     * Returning this keeps the chained style of the Lombok setters for this interface method, as
     * setAlert does below.
     */
    @Override
    public BackblazeStateInfo setProgress(Integer progress)
    {
        this.progress = progress;
        return this;
    }

    @Override
    public BackblazeStateInfo setAlert(Alert alert)
    {
        this.alert = alert;
        return this;
    }

    public enum STATUS
    {
        NONE, UPDATING;

        /**
         * UPDATING is the only status treated as in flight; NONE means nothing is running.
         */
        public static List<STATUS> getIntermediateStates()
        {
            return CollectionUtils.arl(STATUS.UPDATING);
        }
    }

    public enum CHANGE_STATUS
    {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        /**
         * Any value other than NONE counts as a change, so both CREATE_PENDING and CHANGE_PENDING
         * return true.
         */
        public boolean hasChanges()
        {
            return NONE != this;
        }

        public boolean createIsPending()
        {
            return CREATE_PENDING == this;
        }

        public boolean changeIsPending()
        {
            return CHANGE_PENDING == this;
        }
    }
}
