/*
 * Adds to CallResult a ReasonInfo that pairs a failure reason with an exception.
 */
package com.company.product.api.plugin.misc.call;


/**
 * Call result that also carries the reason of a failure.
 */
public interface ExtendedCallResult extends CallResult {

	enum REASON {
		NONE,
		GENERIC_TRANSPORTER_ERROR,
		HYPERVISOR_DIFFERENTIAL_ERROR,
		INCOMPLETE_BACKUP_WITH_FULL
	}

	/**
	 * Immutable: both fields are final and set only in the constructor.
	 */
	class ReasonInfo {
		private final REASON reason;
		/**
		 * May be null; the factory methods of ExtendedCallResultImpl always pass null here.
		 */
		private final Exception exception;

		public ReasonInfo(final REASON reason, final Exception exception) {
			this.reason = reason;
			this.exception = exception;
		}

		public REASON getReason() {
			return reason;
		}

		public Exception getException() {
			return exception;
		}

		@Override
		public String toString() {
			return "ReasonInfo{reason=" + reason + ", exception=" + exception + '}';
		}
	}

	ReasonInfo getReasonInfo();
}
