/*
 * Persists the progress record of one discovery item: a work status, a health state, a
 * pending-change marker, a progress value and an optional alert. The alert row is owned by this
 * record. Setters return the instance so that calls can be chained.
 * createAfterInitialCreationState fills every non-null column, so a new record built through it
 * can be saved at once and its id is assigned when the row is inserted.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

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

@Entity(name = "physicalDiStateInfo")
@Table(name = "physical_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo
{
    /**
     * NONE means nothing is pending. The other two values tell a first creation apart from a later
     * change, and hasChanges is true for both of them.
     */
    public static enum CHANGE_STATUS
    {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        public boolean hasChanges()
        {
            return !NONE.equals( this );
        }

        public boolean createIsPending()
        {
            return CREATE_PENDING.equals( this );
        }

        public boolean changeIsPending()
        {
            return CHANGE_PENDING.equals( this );
        }
    }

    public static enum STATUS
    {
        NONE, UPDATING;

        /**
         * Only UPDATING counts as interrupted work. A null code returns false because
         * UPDATING.equals(null) is false.
         */
        public static boolean shouldBeContinuedAfterRestart( STATUS code )
        {
            return UPDATING.equals( code );
        }

        /**
         * The list holds the single value UPDATING, the only status treated as in progress.
         */
        public static List<STATUS> getIntermediateStates()
        {
            return CollectionUtils.arl( UPDATING );
        }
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

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Cascade ALL with orphanRemoval means replacing the alert or setting it to null deletes the
     * old alert row on flush. Eager fetch loads the alert together with this record.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * The id stays null so the database identity column supplies it. The alert stays null because
     * its column is nullable.
     */
    public static StateInfo createAfterInitialCreationState()
    {
        return new StateInfo().setChangeStatus( CHANGE_STATUS.CREATE_PENDING )
                .setStatus( STATUS.NONE ).setState( Stateful.STATE.OK )
                .setProgress( 0 );
    }

    public Long getId()
    {
        return id;
    }

    public void setId( Long id )
    {
        this.id = id;
    }

    public STATUS getStatus()
    {
        return status;
    }

    /**
     * Returning this lets the factory above build a complete record in one chained expression.
     */
    public StateInfo setStatus( STATUS status )
    {
        this.status = status;
        return this;
    }

    public Stateful.STATE getState()
    {
        return state;
    }

    public StateInfo setState( Stateful.STATE state )
    {
        this.state = state;
        return this;
    }

    public CHANGE_STATUS getChangeStatus()
    {
        return changeStatus;
    }

    public StateInfo setChangeStatus( CHANGE_STATUS changeStatus )
    {
        this.changeStatus = changeStatus;
        return this;
    }

    @Override
    public Integer getProgress()
    {
        return progress;
    }

    @Override
    public StateInfo setProgress( Integer progress )
    {
        this.progress = progress;
        return this;
    }

    @Override
    public Alert getAlert()
    {
        return alert;
    }

    @Override
    public StateInfo setAlert( Alert alert )
    {
        this.alert = alert;
        return this;
    }

    /**
     * Copies everything but the id, so the copy persists as a new row. The alert is copied too, so
     * the two rows never share one alert row.
     */
    public StateInfo cloneInstance()
    {
        return new StateInfo().setAlert( alert != null ? alert.cloneInstance() : null ).setChangeStatus( changeStatus )
                .setProgress( progress ).setState( state ).setStatus( status );
    }
}
