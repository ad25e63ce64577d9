/*
 * Persisted, cached record of a discovery item's lifecycle: a run status (idle or updating), a
 * health state, a pending-change marker and an integer progress, plus an optional alert that is
 * stored and loaded with it. Each setter returns the same instance so calls can be chained, as the
 * factory method does to build the first state of a newly added item.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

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

@Entity(name = "nasDiStateInfo")
@Table(name = "nas_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo
{

	/**
	 * Marks whether the item still has an unapplied create or edit; NONE means nothing is pending,
	 * so hasChanges is true for both other values.
	 */
	public static enum CHANGE_STATUS
	{
		NONE,
		CREATE_PENDING,
		CHANGE_PENDING;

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


	public static enum STATUS
	{
		NONE, UPDATING;


		/**
		 * Only UPDATING qualifies; a null status gives false because equals is called on the
		 * constant, not on the argument.
		 */
		public static boolean shouldBeContinuedAfterRestart(STATUS status)
		{
			return UPDATING.equals(status);
		}


		/**
		 * Returns a new list holding the single in-progress value, UPDATING.
		 */
		public static List<STATUS> getIntermediateStates()
		{
			return CollectionUtils.arl(UPDATING);
		}
	}


	/**
	 * Starting values for a newly added item: create pending, idle, OK and zero progress, so every
	 * non-null column has a value before the first save.
	 */
	public static StateInfo createAfterInitialCreationState()
	{
		return new StateInfo().setChangeStatus(CHANGE_STATUS.CREATE_PENDING).setStatus(STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
	}


	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "Status", nullable = false)
	@Basic
	private STATUS status;

	@Column(name = "State", nullable = false)
	@Basic
	private Stateful.STATE state;

	@Column(name = "ChangeStatus", nullable = false)
	@Basic
	private CHANGE_STATUS changeStatus;

	@Column(name = "Progress", nullable = false)
	@Basic
	private Integer progress;

	/**
	 * Cascade ALL means persisting or removing this record does the same to its alert, and the
	 * eager fetch loads the alert on every read.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "AlertId", nullable = true)
	private Alert alert;


	public StateInfo()
	{
	}


	public Long getId()
	{
		return id;
	}


	public void setId(Long val)
	{
		this.id = val;
	}


	public STATUS getStatus()
	{
		return status;
	}


	public StateInfo setStatus(STATUS status)
	{
		this.status = status;
		return this;
	}


	public Stateful.STATE getState()
	{
		return state;
	}


	public StateInfo setState(Stateful.STATE state)
	{
		this.state = state;
		return this;
	}


	public CHANGE_STATUS getChangeStatus()
	{
		return changeStatus;
	}


	public StateInfo setChangeStatus(CHANGE_STATUS pendingChange)
	{
		this.changeStatus = pendingChange;
		return this;
	}


	@Override
	public Integer getProgress()
	{
		return progress;
	}


	@Override
	public StateInfo setProgress(Integer progress)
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
	public StateInfo setAlert(Alert alert)
	{
		this.alert = alert;
		return this;
	}
}
