package com.company.product.services.event;

/**
 * Where an event comes from and which kind of job activity it is about.
 */
public final class EventConstants {

	private EventConstants() {
	}

	/**
	 * The service area that raised an event.
	 */
	public enum SOURCE {
		DEFAULT,
		AUTH,
		AUTO_UPDATE,
		BACKUP,
		BMR,
		DISCOVERY,
		EXTERNAL_DATABASE,
		FLR,
		ICT,
		JOB,
		JOB_EXECUTION,
		LICENSING,
		LOCK_SERVICE,
		MAINTENANCE,
		MONITORING,
		MSP,
		MT,
		REPORTING,
		RTS,
		SELF_BACKUP,
		SETTINGS,
		SETUP_RTR_SERVICE,
		SUPPORT,
		TAPE,
		TRANSPORTER
	}

	/**
	 * The activity (job kind) an event describes; it chooses the wording of the rendered text.
	 */
	public enum ACTIVITY {
		NONE,
		BACKUP,
		BACKUP_COPY,
		REPLICATION,
		REAL_TIME_REPLICATION,
		REAL_TIME_REPLICA_FAILOVER,
		RECOVER_BACKUP,
		RECOVER_BACKUP_FROM_TAPE_TO_REPO,
		RECOVER_BACKUP_FROM_TAPE_TO_VM,
		RECOVER_VM,
		FLASH_BOOT,
		VM_VERIFICATION,
		FILE_LEVEL,
		FAILOVER,
		FAILBACK,
		SITE_RECOVERY,
		SQL_LOG_TRUNCATION,
		EXCHANGE_LOG_TRUNCATION
	}
}
