package com.company.product.services.util.maintenance.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.ToString;

/**
 * How to make a configuration export bundle: into a file kept for download or handed to the
 * caller (FILE), in the background or not, with the product running on (online) or in
 * maintenance mode, optionally encrypted with a stored password.
 */
@Getter
@ToString
public class CreateExportBundleRequest {

	public enum TARGET {
		/**
		 * The bundle file is returned to the caller, who owns it.
		 */
		FILE,
		/**
		 * The bundle is kept as the current export, for download.
		 */
		DOWNLOAD
	}

	private TARGET target = TARGET.DOWNLOAD;
	private boolean async;
	private boolean online = true;
	@N
	private ProgressListener progressListener;
	/**
	 * The client's offset to UTC in milliseconds, for the bundle's file name.
	 */
	@N
	private Long clientTimeOffsetToUtc;
	@N
	private Long protectionPasswordId;

	public CreateExportBundleRequest setTarget(TARGET target) {
		this.target = target;
		return this;
	}

	public CreateExportBundleRequest setAsync(boolean async) {
		this.async = async;
		return this;
	}

	public CreateExportBundleRequest setOnline(boolean online) {
		this.online = online;
		return this;
	}

	public CreateExportBundleRequest setProgressListener(@N ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	public CreateExportBundleRequest setClientTimeOffsetToUtc(@N Long clientTimeOffsetToUtc) {
		this.clientTimeOffsetToUtc = clientTimeOffsetToUtc;
		return this;
	}

	public CreateExportBundleRequest setProtectionPasswordId(@N Long protectionPasswordId) {
		this.protectionPasswordId = protectionPasswordId;
		return this;
	}
}
