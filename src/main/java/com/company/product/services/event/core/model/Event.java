package com.company.product.services.event.core.model;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A stored event or alarm: the record the event list, the alarm list, the digest e-mails and the
 * integrations (syslog, SNMP, automation) read. Title and description are kept in the language
 * they were raised in and in English. lParam and rParam tie the record to an item (typically its
 * id and its inventory type uuid), jobId and jobExecutionId to a job run.
 */
@Entity
@Table(name = "Events")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Event {

	public static final int MAX_TITLE_LENGTH = 1024;
	public static final int MAX_DESCRIPTION_LENGTH = 8192;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * The uuid of the event class (EventObject.uuid).
	 */
	@Basic
	@Column(name = "EventUuid", length = 64)
	private String eventUuid;

	/**
	 * The event name (EventObject.id, or the NameAware name).
	 */
	@Basic
	@Column(name = "Name", nullable = false, length = 255)
	private String name;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "Severity", nullable = false)
	private PlatformEventConstants.SEVERITY severity;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "Type", nullable = false)
	private PlatformEventConstants.TYPE type;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "Source")
	private EventConstants.SOURCE source;

	@Basic
	@Column(name = "Progress")
	private Integer progress;

	@Basic
	@Column(name = "Added", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Basic
	@Column(name = "Updated", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Basic
	@Column(name = "Title", length = MAX_TITLE_LENGTH)
	private String title;

	@Basic
	@Column(name = "Description", length = MAX_DESCRIPTION_LENGTH)
	private String description;

	@Basic
	@Column(name = "EnglishTitle", length = MAX_TITLE_LENGTH)
	private String englishTitle;

	@Basic
	@Column(name = "EnglishDescription", length = MAX_DESCRIPTION_LENGTH)
	private String englishDescription;

	@Basic
	@Column(name = "TriggeredByUserId")
	private Long triggeredByUserId;

	@Basic
	@Column(name = "Dismissed", nullable = false)
	private Boolean dismissed = Boolean.FALSE;

	@Basic
	@Column(name = "Dismissible", nullable = false)
	private Boolean dismissible = Boolean.TRUE;

	@Basic
	@Column(name = "JobId")
	private Long jobId;

	@Basic
	@Column(name = "JobExecutionId")
	private Long jobExecutionId;

	@Basic
	@Column(name = "JobScheduleName", length = 255)
	private String jobScheduleName;

	@Basic
	@Column(name = "LParam")
	private Long lParam;

	@Basic
	@Column(name = "RParam")
	private Long rParam;

	/**
	 * The vids of the related items, comma separated.
	 */
	@Basic
	@Column(name = "RelatedVids", length = 4096)
	private String relatedVids;

	/**
	 * The first of the related items' vids (read only, from RelatedVids).
	 */
	@Formula("CASE WHEN POSITION(',' IN RelatedVids) > 0 THEN SUBSTRING(RelatedVids, 1, POSITION(',' IN RelatedVids) - 1) ELSE RelatedVids END")
	@Setter(AccessLevel.NONE)
	private String relatedVid1;

	// plain binary (BYTEA on PostgreSQL, as the H2-to-PostgreSQL migration converts it), not a large object
	@Type(type = "binary")
	@Column(name = "CustomInfo", length = 1000000)
	private byte[] customInfo;

	@Basic
	@Column(name = "ErrorCode")
	private Long errorCode;

	public Long getLParam() {
		return lParam;
	}

	public Event setLParam(Long lParam) {
		this.lParam = lParam;
		return this;
	}

	public Long getRParam() {
		return rParam;
	}

	public Event setRParam(Long rParam) {
		this.rParam = rParam;
		return this;
	}

	public boolean isAlarm() {
		return type == PlatformEventConstants.TYPE.ALARM;
	}

	public Event setTitle(String title) {
		this.title = StringUtils.left(title, MAX_TITLE_LENGTH);
		return this;
	}

	public Event setDescription(String description) {
		this.description = StringUtils.left(description, MAX_DESCRIPTION_LENGTH);
		return this;
	}

	public Event setEnglishTitle(String englishTitle) {
		this.englishTitle = StringUtils.left(englishTitle, MAX_TITLE_LENGTH);
		return this;
	}

	public Event setEnglishDescription(String englishDescription) {
		this.englishDescription = StringUtils.left(englishDescription, MAX_DESCRIPTION_LENGTH);
		return this;
	}

	@Override
	public String toString() {
		return "Event{id=" + id + ", name='" + name + "', severity=" + severity + ", type=" + type + ", source=" + source + ", title='" + englishTitle + "', dismissed=" + dismissed
				+ ", lParam=" + lParam + ", rParam=" + rParam + ", jobId=" + jobId + "}";
	}
}
