/*
 * JPA entity for one queued notification, stored in the Notifications table. It holds a title, a
 * text description, the recipients, a retry count, a delivery state and the added and last-try
 * times, along with its owned attachment rows. Most setters return this so calls can be chained,
 * and the title doubles as the Identifiable name.
 */
package com.company.product.services.notification.message.core.model;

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
import jakarta.persistence.Index;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The index named "state" on the State column covers lookups by delivery state; entities are also
 * kept in Hibernate's second-level cache with read-write concurrency.
 */
@Entity
@Table(name = "Notifications", indexes =
{
		@Index(name = "state", columnList = "State")
})
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class Notification implements Identifiable
{
	// Assigned by the database's identity column on insert, so it is null until the entity is
	// persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Title", nullable = false)
	private String title;

	@Basic
	@Column(name = "Description", nullable = false, columnDefinition = "TEXT")
	private String description;

	// The attachment's notification field owns the foreign key, so an attachment added here must
	// also point back to this notification to be linked. Removing one from the list deletes its
	// row, and on loading the list is ordered by id ascending.
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true, mappedBy = "notification")
	@org.hibernate.annotations.OrderBy(clause = "id ASC")
	private List<NotificationAttachment> attachments;

	@Basic
	@Column(name = "RetryCount", nullable = false)
	private Integer retryCount;

	@Basic
	@Column(name = "UseRichFormat", nullable = false)
	private Boolean useRichFormat;

	// There is no @Enumerated here, so JPA stores the ordinal. Reordering or inserting STATE
	// constants would change the meaning of rows already stored.
	@Basic
	@Column(name = "State", nullable = false)
	private STATE state;

	@Basic
	@Column(name = "RecipientList", nullable = true, columnDefinition = "TEXT")
	private String recipientList;

	// Stored as a millisecond long through the project's custom Hibernate type; the same applies
	// to lastTry.
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "lastTry")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastTry;

	// Constant order matters because the column holds ordinals (CREATED=0, FAILED=1, SUCCEDED=2).
	public static enum STATE
	{
		CREATED,
		FAILED,
		SUCCEDED
	}

	public STATE getState()
	{
		return state;
	}

	public Notification setState(final STATE state)
	{
		this.state = state;
		return this;
	}

	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return title;
	}

	public Notification setId(final Long id)
	{
		this.id = id;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public Notification setTitle(final String title)
	{
		this.title = title;
		return this;
	}

	public String getDescription()
	{
		return description;
	}

	public Notification setDescription(final String description)
	{
		this.description = description;
		return this;
	}

	public Integer getRetryCount()
	{
		return retryCount;
	}

	public Notification setRetryCount(final Integer retryCount)
	{
		this.retryCount = retryCount;
		return this;
	}

	
	
	public DateTime getAdded() {
		return added;
	}

	public Notification setAdded(final DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getLastTry() {
		return lastTry;
	}

	public Notification setLastTry(final DateTime lastTry) {
		this.lastTry = lastTry;
		return this;
	}

	public List<NotificationAttachment> getAttachments()
	{
		return attachments;
	}

	// Unlike the other setters it returns void, so it cannot be chained.
	public void setAttachments(final List<NotificationAttachment> attachments)
	{
		this.attachments = attachments;
	}

	public String getRecipientList()
	{
		return recipientList;
	}

	public Notification setRecipientList(final String recipientList)
	{
		this.recipientList = recipientList;
		return this;
	}

	public Boolean getUseRichFormat()
	{
		return useRichFormat;
	}

	public Notification setUseRichFormat(final Boolean useRichFormat)
	{
		this.useRichFormat = useRichFormat;
		return this;
	}
}
