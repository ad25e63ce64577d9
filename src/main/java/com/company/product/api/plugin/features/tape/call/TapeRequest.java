package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Base of tape device requests: where the device call reports its progress.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TapeRequest {

	private ProgressListener progressListener;

	private StopCheckCallback stopCheckCallback;

	/**
	 * Reports when a listener is set.
	 */
	public void report(final int progress) {
		if (progressListener != null) {
			progressListener.report(progress);
		}
	}
}
