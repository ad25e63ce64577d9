/*
 * JPA entity for a VMware alert template, mapped to the vmware_AlertTemplates table with field
 * access, so Hibernate reads and writes the private fields directly rather than going through the
 * accessors. The template carries its own settings and owns an ordered list of AlertRule rows,
 * which are saved, updated and deleted together with it. Every setter returns this, so a template
 * can be built in one chained expression.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.services.core.model.Identifiable;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_AlertTemplates")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AlertTemplate implements Identifiable {

    /**
     * Holds the Java field name "enabled", not the column name "Enabled".
     */
    public final static String FIELD_ENABLED = "enabled";

	/**
	 * Filled by the database identity column on insert, so it stays null for a template that has
	 * not been persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Type", nullable = false)
	private ALERT_TYPE type;

	@Basic
	@Column(name = "Description", nullable = true)
	private String description;

	@Basic
	@Column(name = "EmailAddress", nullable = true)
	private String emailAddress;

	/**
	 * The column is not nullable, so a null here fails at flush time.
	 */
	@Basic
	@Column(name = "IsSentMail", nullable = false)
	private Boolean isSentMail;

	@Basic
	@Column(name = "Severity", nullable = false)
	private SEVERITY_TYPE severity;

	@Basic
	@Column(name = "Enabled", nullable = false)
	private Boolean enabled;

	/**
	 * Cascade ALL with orphanRemoval means a rule removed from this list is deleted. The foreign
	 * key AlertId lives on the rule table. Rules load lazily, so they must be read while the
	 * persistence session is open.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.ALL }, orphanRemoval = true)
	@JoinColumn(name = "AlertId", nullable = false)
	@OrderBy(clause = "id ASC")
    private List<AlertRule> rules;

	/**
	 * Read and written through a custom Hibernate type rather than a standard JPA date mapping.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * Stored by ordinal, so inserting or reordering constants changes the meaning of rows already
	 * saved.
	 */
	public enum SEVERITY_TYPE {
		CRITICAL, ERROR, CAUTION
	}

	/**
	 * Also stored by ordinal, so the same rule about reordering holds here.
	 */
	public enum ALERT_TYPE {
		HOST, VM, DATASTORE
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public AlertTemplate setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public AlertTemplate setName(String name) {
		this.name = name;
		return this;
	}

	public ALERT_TYPE getType() {
		return type;
	}

	public AlertTemplate setType(ALERT_TYPE type) {
		this.type = type;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public AlertTemplate setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public AlertTemplate setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		return this;
	}

	/**
	 * Returns the wrapper, which is null on an unsaved template until it is set; unboxing it
	 * directly can throw.
	 */
	public Boolean isSentMail() {
		return isSentMail;
	}

	public AlertTemplate setIsSentMail(Boolean sentMail) {
		isSentMail = sentMail;
		return this;
	}

	public SEVERITY_TYPE getSeverity() {
		return severity;
	}

	public AlertTemplate setSeverity(SEVERITY_TYPE severity) {
		this.severity = severity;
		return this;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public AlertTemplate setEnabled(Boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * Returns the managed list itself. Because of orphanRemoval, a loaded template should have its
	 * list changed in place; Hibernate can reject a swapped-in collection at flush.
	 */
	public List<AlertRule> getRules() {
		return rules;
	}

	public AlertTemplate setRules(List<AlertRule> rules) {
		this.rules = rules;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public AlertTemplate setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public AlertTemplate setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

}
