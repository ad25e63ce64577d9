/*
 * Persists a start/stop VM action. It holds ordered source objects and containers, an optional
 * policy rule group, and a list of excluded Vids. All of these belong to this row and are saved or
 * deleted with it. Through HasSourceObjects, callers get a new element from createNewSourceObject
 * and hand it back through addSourceObject, which starts the list when it is missing.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.OrderBy;

@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryStartStopVmActionDetails
		implements HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * LAZY fetch loads the objects on first access, which needs an open session. Removing an
	 * object from the list deletes its row on flush.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = false)
	@OrderBy(clause = "id ASC")
	private List<SiteRecoveryStartStopVmActionDetailsObject> objects;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = false)
	@OrderBy(clause = "id ASC")
	private List<SiteRecoveryStartStopVmActionDetailsContainer> containers;

	/**
	 * The policy rule group is loaded lazily and shares this row's lifecycle, since cascade ALL
	 * saves and deletes it along with this entity.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "PolicyRuleGroupId", nullable = true)
	private PolicyRuleGroup policyRuleGroup;

	/**
	 * Plain strings kept in their own collection table keyed by this entity's id. Replacing the
	 * list rewrites those rows on flush.
	 */
	@ElementCollection
	@CollectionTable(name = "SiteRecoveryStartStopVmActionDetailsExcludedVid", joinColumns = @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId"))
	@Column(name = "ExcludedVid")
	private List<String> excludedVid;

	public Long getId() {
		return id;
	}

	public SiteRecoveryStartStopVmActionDetails setId(final Long id) {
		this.id = id;
		return this;
	}

	@Override
	public List<SiteRecoveryStartStopVmActionDetailsObject> getObjects() {
		return objects;
	}

	public SiteRecoveryStartStopVmActionDetails setObjects(
			final List<SiteRecoveryStartStopVmActionDetailsObject> objects) {
		this.objects = objects;
		return this;
	}

	/**
	 * Any source object not built by createNewSourceObject fails the cast with ClassCastException.
	 */
	@Override
	public void addSourceObject(final SourceObject sourceObject) {
		// A new entity starts with a null list, so the first call creates an ArrayList. Later
		// calls append in call order, and after a reload the list comes back in id order.
		if (objects == null) {
			objects = new ArrayList<>();
		}
		objects.add((SiteRecoveryStartStopVmActionDetailsObject) sourceObject);
	}

	/**
	 * Each call builds a new, unsaved object; it becomes persistent only once it is added to this
	 * entity and the entity is saved.
	 */
	@Override
	public SourceObject createNewSourceObject() {
		return new SiteRecoveryStartStopVmActionDetailsObject();
	}

	@Override
	public List<SiteRecoveryStartStopVmActionDetailsContainer> getContainers() {
		return containers;
	}

	public SiteRecoveryStartStopVmActionDetails setContainers(
			final List<SiteRecoveryStartStopVmActionDetailsContainer> containers) {
		this.containers = containers;
		return this;
	}

	@Override
	public PolicyRuleGroup getPolicyRuleGroup() {
		return policyRuleGroup;
	}

	public SiteRecoveryStartStopVmActionDetails setPolicyRuleGroup(final PolicyRuleGroup policyRuleGroup) {
		this.policyRuleGroup = policyRuleGroup;
		return this;
	}

	public List<String> getExcludedVid() {
		return excludedVid;
	}

	public SiteRecoveryStartStopVmActionDetails setExcludedVid(final List<String> excludedVid) {
		this.excludedVid = excludedVid;
		return this;
	}

	/**
	 * Prints only the id, so the lazy collections are not touched and no session is needed.
	 */
	@Override
	public String toString() {
		return "SiteRecoveryStartStopVmActionDetails{\n" + " id=" + id + "}";
	}
}
