/*
 * Persists one email attachment as two names: originalName and fileName. The parent email-details
 * entity links to it through a foreign key column it declares, so this class holds no reference
 * back to that parent.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "SiteRecoverySendEmailActionDetailsAttachments")
@Access(AccessType.FIELD)
public class SiteRecoverySendEmailActionDetailsAttachment {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Only stored and returned here; nothing in this class derives it from fileName or checks it
	 * against fileName.
	 */
	@Column(name = "OriginalName")
	private String originalName;

	/**
	 * Stored separately from originalName, so the two names can differ.
	 */
	@Column(name = "FileName")
	private String fileName;

	public Long getId() {
		return id;
	}

	public SiteRecoverySendEmailActionDetailsAttachment setId(final Long id) {
		this.id = id;
		return this;
	}

	public String getOriginalName() {
		return originalName;
	}

	public SiteRecoverySendEmailActionDetailsAttachment setOriginalName(final String originalName) {
		this.originalName = originalName;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public SiteRecoverySendEmailActionDetailsAttachment setFileName(final String fileName) {
		this.fileName = fileName;
		return this;
	}
}
