/*
 * Persists the processing state of an Office 365 discovery item as a JPA entity held in
 * Hibernate's read-write second-level cache. It stores a change status, a work status, an overall
 * state, a progress number and an optional alert. Setters return the instance so calls chain, and
 * the factory method relies on that to build a new record in one expression. The alert belongs to
 * this row: it is loaded eagerly, cascaded on every operation and deleted once it is no longer
 * referenced.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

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

@Entity(name = "office365DiStateInfo")
@Table(name = "office365_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo
{
	/**
	 * Records whether the item has changes not yet applied. NONE is the only value for which
	 * hasChanges is false, so both pending values count as changes.
	 */
	public enum CHANGE_STATUS
	{
		NONE,
		CREATE_PENDING,
		CHANGE_PENDING;

		public boolean hasChanges()
		{
			return (NONE != this);
		}

		public boolean createIsPending()
		{
			return (CREATE_PENDING == this);
		}

		public boolean changeIsPending()
		{
			return (CHANGE_PENDING == this);
		}
	}

	public enum STATUS
	{
		NONE,
		UPDATING;

		/**
		 * The list holds only UPDATING, so NONE is never treated as an intermediate state.
		 */
		public static List<STATUS> getIntermediateStates()
		{
			return CollectionUtils.arl(new STATUS[] { UPDATING });
		}
	}

	/**
	 * Builds the starting state for a new record: creation pending, no work running, state OK and
	 * progress 0. This fills every column declared non-null before the first save.
	 */
	public static StateInfo createAfterInitialCreationState()
	{
		return new StateInfo().setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
				.setStatus(STATUS.NONE)
				.setState(Stateful.STATE.OK)
				.setProgress(0);
	}

	/** Identifier */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Status, state, change status and progress are all non-null columns, so each must be set
	 * before the row is flushed.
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
	 * AlertId may be null when there is no alert. Because of orphan removal, replacing or clearing
	 * the alert deletes the previous alert row.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "AlertId", nullable = true)
	private com.company.product.services.core.state.Alert alert;

	public Long getId()
	{
		return this.id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public STATUS getStatus()
	{
		return this.status;
	}

	public StateInfo setStatus(STATUS status)
	{
		this.status = status;
		return this;
	}

	public Stateful.STATE getState()
	{
		return this.state;
	}

	public StateInfo setState(Stateful.STATE state)
	{
		this.state = state;
		return this;
	}

	public CHANGE_STATUS getChangeStatus()
	{
		return this.changeStatus;
	}

	public StateInfo setChangeStatus(CHANGE_STATUS changeStatus)
	{
		this.changeStatus = changeStatus;
		return this;
	}

	@Override
	public Integer getProgress()
	{
		return this.progress;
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
		return this.alert;
	}

	@Override
	public StateInfo setAlert(Alert alert)
	{
		this.alert = alert;
		return this;
	}
}
