/*
 * Holds the runtime status of a discovery item in its own table: the lifecycle state that the
 * item's condition comes from, a progress value, an optional alert, a refresh status and a
 * pending-change flag. The alert belongs to this row. With orphanRemoval, replacing or clearing it
 * deletes the old alert row, and cascade ALL saves a new one along with this row.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter
@Setter
@Accessors(chain = true)
@Entity(name = "hpenimble_DiscoveryItemsStateInfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleStateInfo implements DiscoveryItemStateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Column(name = "Progress", nullable = false)
    private Integer progress;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId")
    private Alert alert;

    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;


    /**
     * hasChanges is true for both pending values. Each of the other two helpers tests exactly one
     * value.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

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
     * getIntermediateStates returns an immutable one-element list holding UPDATING, so callers
     * cannot add to it.
     */
    public enum STATUS {
        NONE,
        UPDATING;

        public static List<STATUS> getIntermediateStates() {
            return Collections.singletonList(UPDATING);
        }

    }
}
