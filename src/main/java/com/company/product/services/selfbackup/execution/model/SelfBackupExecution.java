/*
 * JPA entity for one self-backup run, mapped field by field to the SelfBackupExecutions table and
 * kept in Hibernate's read-write second-level cache. Its three timestamps are stored through a
 * custom Hibernate type. Every setter except setId returns this, so the service can chain them
 * when it builds or closes a run.
 */
package com.company.product.services.selfbackup.execution.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "SelfBackupExecutions")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SelfBackupExecution implements Identifiable {

	/**
	 * Public copies of column names used in the mappings below, for code that has to refer to the
	 * same columns.
	 */
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_STARTED = "started";
	public static final String COLUMN_FINISHED = "finished";

	public enum STATE {
		CREATED,
		RUNNING,
		STOPPED,
		FAILED,
		SUCCEEDED
	}

	/**
	 * Assigned by the database identity column on insert; null before the first save.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Basic
	@Column(name = "Name")
	private String name;

	@Column(name = "Added", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = COLUMN_STARTED, nullable = false)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime started;

	/**
	 * The only nullable timestamp: it stays null until the run is finished.
	 */
	@Column(name = COLUMN_FINISHED)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime finished;

	@Basic
	@Column(name = COLUMN_STATE, nullable = false)
	private STATE state;


	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Returns void, unlike the other setters, so it cannot be chained.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public SelfBackupExecution setName(String name) {
		this.name = name;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public SelfBackupExecution setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getStarted() {
		return started;
	}

	public SelfBackupExecution setStarted(DateTime started) {
		this.started = started;
		return this;
	}

	public DateTime getFinished() {
		return finished;
	}

	public SelfBackupExecution setFinished(DateTime finished) {
		this.finished = finished;
		return this;
	}

	public STATE getState() {
		return state;
	}

	public SelfBackupExecution setState(STATE state) {
		this.state = state;
		return this;
	}



}
