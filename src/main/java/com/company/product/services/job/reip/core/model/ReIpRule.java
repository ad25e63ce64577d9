/*
 * Maps one row of the ReIpRules table to a JPA entity that pairs a source IP address and subnet
 * mask with a target address and mask, plus an optional gateway, DNS servers and DNS suffix, and
 * timestamps for when the row was added and updated. Hibernate reads and writes the fields
 * directly because access is field-based, and keeps rows in its second-level cache with a
 * read-write strategy. Each setter returns the same instance, so a rule can be built in one
 * chained expression before it is saved.
 */
package com.company.product.services.job.reip.core.model;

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
@Table(name = "ReIpRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ReIpRule implements Identifiable {

	/**
	 * The database assigns the key on insert because this is an identity column, so id stays null
	 * on a new rule until it has been persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * The four source and target address columns are mapped with nullable = false, so each of them
	 * needs a value before the row is written.
	 */
	@Basic
	@Column(name = "SourceIp", nullable = false)
	private String sourceIp;

	@Basic
	@Column(name = "SourceSubnetMask", nullable = false)
	private String sourceSubnetMask;

	@Basic
	@Column(name = "TargetIp", nullable = false)
	private String targetIp;

	@Basic
	@Column(name = "TargetSubnetMask", nullable = false)
	private String targetSubnetMask;

	/**
	 * Gateway, both DNS servers and the suffix are optional columns and may stay null.
	 */
	@Basic
	@Column(name = "DefaultGateway", nullable = true)
	private String defaultGateway;

	@Basic
	@Column(name = "PrimaryDns", nullable = true)
	private String primaryDns;

	@Basic
	@Column(name = "SecondaryDns", nullable = true)
	private String secondaryDns;

	@Basic
	@Column(name = "DnsSuffix", nullable = true)
	private String dnsSuffix;

	/**
	 * Both timestamps are converted by the named custom Hibernate type rather than a standard date
	 * mapping, and neither column carries a not-null constraint in the mapping.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * The rule's display name is its source IP, so it is null until setSourceIp has been called.
	 */
	@Override
	public String getName() {
		return getSourceIp();
	}

	public ReIpRule setId(Long id) {
		this.id = id;
		return this;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public ReIpRule setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
		return this;
	}

	public String getSourceSubnetMask() {
		return sourceSubnetMask;
	}

	public ReIpRule setSourceSubnetMask(String sourceSubnetMask) {
		this.sourceSubnetMask = sourceSubnetMask;
		return this;
	}

	public String getTargetIp() {
		return targetIp;
	}

	public ReIpRule setTargetIp(String targetIp) {
		this.targetIp = targetIp;
		return this;
	}

	public String getTargetSubnetMask() {
		return targetSubnetMask;
	}

	public ReIpRule setTargetSubnetMask(String targetSubnetMask) {
		this.targetSubnetMask = targetSubnetMask;
		return this;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public ReIpRule setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
		return this;
	}

	public String getPrimaryDns() {
		return primaryDns;
	}

	public ReIpRule setPrimaryDns(String primaryDns) {
		this.primaryDns = primaryDns;
		return this;
	}

	public String getSecondaryDns() {
		return secondaryDns;
	}

	public ReIpRule setSecondaryDns(String secondaryDns) {
		this.secondaryDns = secondaryDns;
		return this;
	}

	public String getDnsSuffix() {
		return dnsSuffix;
	}

	public ReIpRule setDnsSuffix(String dnsSuffix) {
		this.dnsSuffix = dnsSuffix;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public ReIpRule setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public ReIpRule setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	/**
	 * Prints every mapped column except the two timestamps, and unset values appear as null.
	 */
	@Override
	public String toString() {
		return "ReIpRule{" +
				"id=" + id +
				", sourceIp='" + sourceIp + '\'' +
				", sourceSubnetMask='" + sourceSubnetMask + '\'' +
				", targetIp='" + targetIp + '\'' +
				", targetSubnetMask='" + targetSubnetMask + '\'' +
				", defaultGateway='" + defaultGateway + '\'' +
				", primaryDns='" + primaryDns + '\'' +
				", secondaryDns='" + secondaryDns + '\'' +
				", dnsSuffix='" + dnsSuffix + '\'' +
				'}';
	}
}
