package com.company.product.api.plugin.misc.progress;


/**
 * Receives the progress of a plugin call, in hundredths of a percent.
 */
public interface ProgressListener {

	void report(int progress);
}
