/*
 * Persists an email action: recipient and CC strings, subject, message body, and an owned list of
 * attachment rows. Setters return the instance so calls can chain. Attachments are saved and
 * deleted together with this row, and they are read back in id order.
 */
package com.company.product.services.job.management.core.model;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.OrderBy;

@Entity
@Table(name = "SiteRecoverySendEmailActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoverySendEmailActionDetails {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * A single string column; this class does not parse recipients, so how several addresses are
	 * separated is up to the code that builds and reads it.
	 */
	@Column(name = "ToEmails")
	private String toEmails;

	@Column(name = "CcEmails")
	private String ccEmails;

	@Column(name = "Subject")
	private String subject;

	@Column(name = "MessageBody")
	private String messageBody;

	/**
	 * This entity owns the attachments: with cascade ALL and orphanRemoval, dropping an attachment
	 * from the list deletes its row on flush. The foreign key lives in the attachment table and
	 * may not be null, so an attachment cannot exist without a parent. The SQL ORDER BY on Id
	 * returns attachments in the order their rows were inserted.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "SiteRecoverySendEmailActionDetailsId", nullable = false)
	@OrderBy(clause = "Id ASC")
	private List<SiteRecoverySendEmailActionDetailsAttachment> attachments;

	public Long getId() {
		return id;
	}

	public SiteRecoverySendEmailActionDetails setId(final Long id) {
		this.id = id;
		return this;
	}

	public String getToEmails() {
		return toEmails;
	}

	public SiteRecoverySendEmailActionDetails setToEmails(final String toEmails) {
		this.toEmails = toEmails;
		return this;
	}

	public String getCcEmails() {
		return ccEmails;
	}

	public SiteRecoverySendEmailActionDetails setCcEmails(final String ccEmails) {
		this.ccEmails = ccEmails;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public SiteRecoverySendEmailActionDetails setSubject(final String subject) {
		this.subject = subject;
		return this;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public SiteRecoverySendEmailActionDetails setMessageBody(final String messageBody) {
		this.messageBody = messageBody;
		return this;
	}

	public List<SiteRecoverySendEmailActionDetailsAttachment> getAttachments() {
		return attachments;
	}

	public SiteRecoverySendEmailActionDetails setAttachments(
			final List<SiteRecoverySendEmailActionDetailsAttachment> attachments) {
		this.attachments = attachments;
		return this;
	}

	/**
	 * Leaves out the message body and the attachments, so the output stays short and the
	 * attachment list is not walked.
	 */
	@Override
	public String toString() {
		return "SiteRecoverySendEmailActionDetails{\n" + " id=" + id + ",\n" + " toEmails=" + toEmails + ",\n"
				+ " ccEmails=" + ccEmails + ",\n" + " subject=" + subject + "}";
	}
}
