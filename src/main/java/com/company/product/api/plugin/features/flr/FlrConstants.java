/*
 * Enumerates the application kinds a file-level session handles and the ways a recovery treats
 * files that already exist.
 */
package com.company.product.api.plugin.features.flr;


/**
 * Constants of file-level recovery sessions.
 */
public class FlrConstants {

	public enum APP_TYPE {
		EXCHANGE, MS_AD, MS_SQL, NONE, ONE_DRIVE, SHARE_POINT, O365_GROUP, O365_TEAMS
	}

	public enum OVERWRITE_BEHAVIOUR {
		RENAME, SKIP, OVERWRITE
	}

	private FlrConstants() {
	}
}
