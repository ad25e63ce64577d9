/*
 * JPA entity for one file path attached to a Notification, stored in NotificationAttachments with
 * a kill-file flag and an added time. It is the owning side of the link, so its notification field
 * decides which notification row it belongs to. It is cached in Hibernate's second-level cache
 * like its parent.
 */
package com.company.product.services.notification.message.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "NotificationAttachments")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class NotificationAttachment
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Owning side of the relation, with no explicit join column. Lazy, so reading it outside a
	 * session may need an initialised proxy.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Notification notification;

	@Basic
	@Column(name = "Path", nullable = false, columnDefinition = "TEXT")
	private String path;

	/**
	 * Not nullable, so it must be set before persisting; the full constructor sets it directly.
	 */
	@Basic
	@Column(name = "KillFile", nullable = false)
	private Boolean killFile;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	/**
	 * No-argument constructor, which JPA needs to create instances when loading rows.
	 */
	public NotificationAttachment()
	{
		// Default constructor
	}
	
	/**
	 * Sets only this side of the link. The caller must also add the attachment to the
	 * notification's list for in-memory consistency and for cascade to persist it.
	 */
	public NotificationAttachment(String filePath, Boolean killFile, Notification notification, DateTime added)
	{
		this.path = filePath;
		this.killFile = killFile;
		this.notification = notification;
		this.added = added;
	}
	
	
	
	
	public DateTime getAdded() {
		return added;
	}

	public void setAdded(final DateTime added) {
		this.added = added;
	}

	public Notification getNotification()
	{
		return notification;
	}

	public void setNotification(final Notification notification)
	{
		this.notification = notification;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(final Long id)
	{
		this.id = id;
	}

	public String getPath()
	{
		return path;
	}

	public NotificationAttachment setPath(final String path)
	{
		this.path = path;
		return this;
	}

	public Boolean getKillFile()
	{
		return killFile;
	}

	public NotificationAttachment setKillFile(final Boolean killFile)
	{
		this.killFile = killFile;
		return this;
	}
}
