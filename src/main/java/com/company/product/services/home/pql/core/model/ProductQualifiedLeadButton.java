/*
 * JPA entity for the ProductQualifiedLeadButtons table, read and written through its fields and
 * held in Hibernate's second-level cache with read-write concurrency. The database generates the
 * identity key; uuid and added are set through chaining setters that return the entity itself.
 */
package com.company.product.services.home.pql.core.model;

import com.company.product.services.core.model.IdentifiableUuid;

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
@Table(name = "ProductQualifiedLeadButtons")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProductQualifiedLeadButton implements IdentifiableUuid {

	public static final String UUID_FIELD = "uuid";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = UUID_FIELD, nullable = true)
	private String uuid;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Calls toString on id, so the entity must have been persisted and given an id first, or this
	 * throws NullPointerException.
	 */
	@Override
	public String getName() {
		return id.toString();
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public ProductQualifiedLeadButton setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public ProductQualifiedLeadButton setAdded(DateTime added) {
		this.added = added;
		return this;
	}
}
