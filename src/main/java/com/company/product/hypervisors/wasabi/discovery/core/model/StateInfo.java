/*
 * Persisted, cached record of a discovery item's lifecycle: a pending-change marker, an activity
 * status, a health state, a progress value and an optional alert. The nested enums carry small
 * predicates so callers need not compare constants themselves. Setters return the same instance,
 * so a record can be built in one chain, as the static factory does.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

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

@Entity(name = "WasabiDiStateInfo")
@Table(name = "wasabi_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {

  /**
   * Marks whether the owning item has unfinished creation or edit work; NONE means settled.
   */
  public enum CHANGE_STATUS {
    NONE,
    CREATE_PENDING,
    CHANGE_PENDING;

    /**
     * True for both CREATE_PENDING and CHANGE_PENDING, so telling creation from edit needs the two
     * narrower checks.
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

  public enum STATUS {
    NONE,
    UPDATING;

    /**
     * Only UPDATING is returned; NONE is not treated as intermediate.
     */
    public static List<STATUS> getIntermediateStates() {
      // return intermediate STATUS enum values
      return CollectionUtils.arl(UPDATING);
    }
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   * This and the next three columns are non-nullable, so each must be set before a save, as the
   * factory below ensures.
   */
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
   * Owned alert: saves and deletes cascade to it, and with orphan removal, replacing it through
   * setAlert with another alert or null deletes the old alert row on flush.
   */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @JoinColumn(name = "AlertId", nullable = true)
  private Alert alert;


  /**
   * Starting values for a new item: create pending, status NONE, state OK, progress 0; the id
   * stays null until the identity column assigns one on insert.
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

  public void setId(Long id) {
    this.id = id;
  }

  public STATUS getStatus() {
    return status;
  }

  public StateInfo setStatus(STATUS status) {
    this.status = status;
    return StateInfo.this;
  }

  public Stateful.STATE getState() {
    return state;
  }

  public StateInfo setState(Stateful.STATE state) {
    this.state = state;
    return StateInfo.this;
  }

  public CHANGE_STATUS getChangeStatus() {
    return changeStatus;
  }

  public StateInfo setChangeStatus(CHANGE_STATUS changeStatus) {
    this.changeStatus = changeStatus;
    return StateInfo.this;
  }

  @Override
  public Integer getProgress() {
    return progress;
  }

  @Override
  public StateInfo setProgress(Integer progress) {
    this.progress = progress;
    return StateInfo.this;
  }

  @Override
  public Alert getAlert() {
    return this.alert;
  }

  @Override
  public StateInfo setAlert(Alert alert) {
    this.alert = alert;
    return StateInfo.this;
  }
}
