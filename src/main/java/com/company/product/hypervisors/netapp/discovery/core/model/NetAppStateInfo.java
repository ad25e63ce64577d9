/*
 * JPA entity holding the status, state, pending change, progress and optional alert of a NetApp
 * discovery item, exposed through DiscoveryItemStateInfo. A new item is built by the factory
 * method with creation pending and progress zero. The status and change-status fields are typed by
 * the StateInfo enums from the HPE 3PAR model, not by the nested enums declared below.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
import com.company.product.utils.CollectionUtils;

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

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Данные для обновления статуса DiscoveryItem Благодаря этим полям можно изменнить/посмотреть статус выполнения обновление/удаление/создания дискавери айтем
 */
@Entity(name = "netapp_DiscoveryItemsStateInfo" )
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain=true)
public class NetAppStateInfo implements DiscoveryItemStateInfo {

    @Id
    @GeneratedValue (strategy= GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column (name = "Status", nullable = false)
    private StateInfo.STATUS status;

    @Basic
    @Column (name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private StateInfo.CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * The alert is saved and deleted along with this row; replacing or clearing it deletes the old
     * alert row through orphan removal.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId")
    private Alert alert;

    /**
     * Every non-null column gets a value here, so the result can be saved as is: creation pending,
     * no status, state OK and progress 0.
     */
    public static NetAppStateInfo createAfterInitialCreationState() {
        return new NetAppStateInfo()
                .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(StateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    public enum CHANGE_STATUS {

        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * True for both pending kinds; only NONE means nothing is waiting.
         */
        public boolean hasChanges() {
            return CHANGE_STATUS.NONE != this;
        }

        public boolean createIsPending() {
            return (CHANGE_STATUS.CREATE_PENDING == this);
        }

        public boolean changeIsPending() {
            return (CHANGE_STATUS.CHANGE_PENDING == this);
        }
    }

    public enum STATUS {
        NONE,
        UPDATING;


        /**
         * Returns a list of StateInfo's UPDATING constant, not of this enum's own constants.
         */
        public static List<StateInfo.STATUS> getIntermediateStates(){
            return CollectionUtils.arl(StateInfo.STATUS.UPDATING);
        }
    }
}
