/*
 * Stores an outcome, a retry flag and a ReasonInfo. No setters exist, so these values change only
 * in the constructors. getReasonInfo never returns null, because every path that could supply null
 * substitutes a ReasonInfo with REASON.NONE and no exception.
 */
package com.company.product.api.plugin.misc.call;


/**
 * Plain ExtendedCallResult. A result made with the no-argument constructor is a success.
 */
public class ExtendedCallResultImpl implements ExtendedCallResult {

	private RESULT result = RESULT.OK;

	/**
	 * False by default, so a success from the no-argument constructor reports canRetry false.
	 */
	private boolean retry;

	private ReasonInfo reasonInfo = new ReasonInfo(REASON.NONE, null);

	public ExtendedCallResultImpl() {
	}

	public ExtendedCallResultImpl(final RESULT result, final boolean retry, final ReasonInfo reasonInfo) {
		this.result = result;
		this.retry = retry;
		// For example, new ExtendedCallResultImpl(FAILED, true, null) yields reason NONE with a
		// null exception.
		this.reasonInfo = reasonInfo == null ? new ReasonInfo(REASON.NONE, null) : reasonInfo;
	}

	public static ExtendedCallResultImpl succeeded() {
		return new ExtendedCallResultImpl(RESULT.OK, false, null);
	}

	/**
	 * Stopped results, like successes, report canRetry false.
	 */
	public static ExtendedCallResultImpl stopped() {
		return new ExtendedCallResultImpl(RESULT.STOPPED, false, null);
	}

	/**
	 * A failure; a null reason counts as NONE.
	 */
	public static ExtendedCallResultImpl failed(final boolean retry, final REASON reason) {
		// For example, failed(true, GENERIC_TRANSPORTER_ERROR) gives result FAILED, canRetry true
		// and that reason, with a null exception.
		return new ExtendedCallResultImpl(RESULT.FAILED, retry, new ReasonInfo(reason == null ? REASON.NONE : reason, null));
	}

	@Override
	public RESULT getResult() {
		return result;
	}

	@Override
	public boolean canRetry() {
		return retry;
	}

	@Override
	public ReasonInfo getReasonInfo() {
		return reasonInfo;
	}

	@Override
	public String toString() {
		return "ExtendedCallResultImpl{result=" + result + ", retry=" + retry + ", reasonInfo=" + reasonInfo + '}';
	}
}
