/*
 * Records the discovery state of one S3-compatible item as a JPA entity with field access, held in
 * the Hibernate second-level cache under read-write concurrency. The entity stores a processing
 * status, an overall state, the kind of pending change, a progress value and an optional alert
 * that it owns. Lombok generates getters and chained setters that return the instance, which lets
 * the factory method build a complete initial state in one expression.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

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

@Entity(name = "s3CompatibleDiStateInfo")
@Table(name = "s3Compatible_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class S3CompatibleStateInfo implements DiscoveryItemStateInfo {

    /**
     * The database identity column assigns the id, so it stays null until the entity is persisted.
     */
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
     * The alert's lifecycle follows this row: every operation cascades to it, and with
     * orphanRemoval, clearing the reference deletes the alert row. Eager fetch loads the alert
     * together with the state.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public enum STATUS {
        NONE,
        UPDATING;

        /**
         * UPDATING is the only intermediate status; NONE is excluded because it means no operation
         * is running.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * True for both CREATE_PENDING and CHANGE_PENDING; only NONE means there is nothing to
         * apply.
         */
        public boolean hasChanges() {
            return (NONE != this);
        }

        public boolean createIsPending() {
            return (CREATE_PENDING == this);
        }

        public boolean changeIsPending() {
            return (CHANGE_PENDING == this);
        }
    }

    /**
     * Starting state for a newly created item: a create is pending, no update is running, the
     * state is OK and progress is 0. Id and alert stay null until the entity is persisted or an
     * alert is set.
     */
    public static S3CompatibleStateInfo createAfterInitialCreationState() {
        return (new S3CompatibleStateInfo())
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

}
