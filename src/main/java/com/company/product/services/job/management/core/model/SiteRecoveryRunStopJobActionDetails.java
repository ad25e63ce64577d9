/*
 * Persists a set of links from one action-details row to existing Job entities, kept in a join
 * table. It implements Identifiable with the generated id and a name that is always null.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.List;

@Entity
@Table(name = "SiteRecoveryRunStopJobActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryRunStopJobActionDetails implements Identifiable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * EAGER fetch loads the jobs together with this row. With cascade limited to DETACH, saving or
	 * deleting this entity changes only the join-table rows, never the Job rows. The owner column
	 * is named "Id", and the inverse column keeps its JPA default name.
	 */
	@ManyToMany(cascade = CascadeType.DETACH, fetch = FetchType.EAGER)
	@JoinTable(name = "SiteRecoveryRunStopJobActionDetailsJobs", joinColumns = @JoinColumn(name = "Id"))
	private List<Job> jobs;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * No name is stored for this entity, so Identifiable callers get null.
	 */
	@Override
	public String getName() {
		return null;
	}

	public SiteRecoveryRunStopJobActionDetails setId(final Long id) {
		this.id = id;
		return this;
	}

	public List<Job> getJobs() {
		return jobs;
	}

	public SiteRecoveryRunStopJobActionDetails setJobs(final List<Job> jobs) {
		this.jobs = jobs;
		return this;
	}

	/**
	 * Prints only the id, leaving out the job list.
	 */
	@Override
	public String toString() {
		return "SiteRecoveryRunStopJobActionDetails{\n" + " id=" + id + "}";
	}
}
