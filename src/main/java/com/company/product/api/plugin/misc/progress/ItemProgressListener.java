package com.company.product.api.plugin.misc.progress;


/**
 * Receives the progress of a long item operation (for example opening a recovery session).
 */
public interface ItemProgressListener {

	/**
	 * @param totalCount items found so far
	 * @param progress progress in per mille (0..1000)
	 */
	void report(long totalCount, int progress);
}
