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
		OTHER(1), CONNECTION_ERROR(2), CONNECTION_REFUSED(3), CONNECTION_TIMEOUT(4), NO_RESPONSE(5), HOST_NO_ROUTE(6),
		AUTHENTICATION_FAILED(7), CERTIFICATE_EXPIRED(8), CERTIFICATE_CHANGED(9), CERTIFICATE_NOT_YET_VALID(10),
		OUT_OF_DATE(11), NEWER_VERSION(12), UNKNOWN_SESSION_ID(13);

		private final int code;

		ERROR(final int code) {
			this.code = code;
		}

		/**
		 * The number the error is shown with in messages ("error18: 13").
		 */
		public int getCode() {
			return code;
		}
	}

	private Constants() {
	}
}
