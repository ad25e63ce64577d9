package com.company.product.api.plugin.features.itemrestore.call;


/**
 * Told when a download starts writing.
 */
public interface DownloadListener {

	void downloadStarted();
}
