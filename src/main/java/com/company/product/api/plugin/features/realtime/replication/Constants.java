package com.company.product.api.plugin.features.realtime.replication;


/**
 * Constants of the real-time replication components (IO filter daemon and journal service).
 */
public class Constants {

	/**
	 * Commands that need a security token; the value goes into the token.
	 */
	public enum COMMAND {
		STOP_DATA_CAPTURE("stopDataCapture"),
		PREPARE_TEST_FAILOVER("prepareTestFailover"),
		CLEANUP_TEST_FAILOVER("cleanupTestFailover");

		private final String value;

		COMMAND(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Why a call to a component failed.
	 */
	public enum ERROR {
		OTHER, CONNECTION_ERROR, CONNECTION_REFUSED, CONNECTION_TIMEOUT, NO_RESPONSE, HOST_NO_ROUTE, AUTHENTICATION_FAILED,
		CERTIFICATE_EXPIRED, CERTIFICATE_CHANGED, CERTIFICATE_NOT_YET_VALID, OUT_OF_DATE, NEWER_VERSION, UNKNOWN_SESSION_ID
	}

	private Constants() {
	}
}
