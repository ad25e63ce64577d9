package com.company.product.services.activity.core.model;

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

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * One entry of the activity list: something the product does or did (a job run, a recovery, a
 * tape operation, a self backup...), with its state. The details of each kind live in its
 * {@link ActivitySpecific} record. Enums are stored by ordinal.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "Activity")
@Getter
@Setter
@Accessors(chain = true)
public class Activity implements Identifiable {

	public enum TYPE {
		JOB_RUN, RECOVERY, TAPE, BACKUP_SYSTEM, BMR, EXPORT_BACKUP, BACKUP_REPO_MAINTENANCE, BACKUP_REPO_MIGRATION,
		BACKUP_OBJECT_VERIFICATION, SETUP_RTR_SERVICE
	}

	public enum STATUS {
		RUNNING, COMPLETED, FAILED, STOPPED, SKIPPED;

		/** The statuses of an activity still in progress. */
		public static final List<STATUS> RUNNING_STATUS = Collections.singletonList(RUNNING);

		/** The statuses of a finished activity. */
		public static final List<STATUS> NOT_RUNNING_STATUS = Collections.unmodifiableList(
				EnumSet.complementOf(EnumSet.of(RUNNING)).stream().collect(Collectors.toList()));
	}

	/**
	 * Who started the activity; stored by ordinal in the "initiator" column (see the v7.0 updater
	 * change ActivityRefactorInitiatorIdColumn).
	 */
	public enum INITIATOR {
		USER, AUTOMATIC, SCHEDULE
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false, length = 1024)
	private String name;

	@Basic
	@Column(name = "Type", nullable = false)
	private TYPE type;

	@Basic
	@Column(name = "Status", nullable = false)
	private STATUS status;

	@Basic
	@Column(name = "StatusDesc", length = 1024)
	private String statusDesc;

	@Column(name = "Created", nullable = false)
	@org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime created;

	@Column(name = "LastRunDateTime")
	@org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastRunDateTime;

	@Basic
	@Column(name = "Initiator")
	private INITIATOR initiator;

	/** The user who started the activity, for USER-initiated ones. */
	@Basic
	@Column(name = "UserId")
	private Long userId;
}
