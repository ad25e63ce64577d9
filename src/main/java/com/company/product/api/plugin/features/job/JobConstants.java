/*
 * Groups the option enums that plugin jobs carry, such as transport, tracking, encryption and
 * recovery modes. Only the nested enums are meant to be used, never an instance of the holder.
 */
package com.company.product.api.plugin.features.job;


/**
 * Options of plugin jobs.
 */
public class JobConstants {

	public enum TRANSPORT_MODE {
		AUTO, SAN, LAN, HOT_ADD, NBD, NBDSSL
	}

	public enum NETWORK_ACCELERATION_MODE {
		NONE, AUTO, FAST, MEDIUM, BEST
	}

	public enum FULL_BACKUP_MODE {
		ACTIVE, SYNTHETIC
	}

	public enum DIFF_TRACKING_MODE {
		NONE, HYPERVISOR, DOUBLE_CHECK, PROPRIETARY
	}

	public enum DIFF_TRACKING_FALLBACK_ACTION {
		NONE, FAIL, RESET_HYPERVISOR, PROPRIETARY
	}

	public enum BACKUP_ENCRYPTION {
		NONE, SOURCE_ENCRYPTION, SOURCE_RE_ENCRYPTION
	}

	public enum ENCRYPTION_CHAIN_STATE {
		NORMAL, BROKEN
	}

	public enum RECOVERY_TYPE {
		SYNTHETIC, PRODUCTION
	}

	/**
	 * Private, so no instance of the holder can be created.
	 */
	private JobConstants() {
	}
}
