/*
 * Describes one upload: the transporter to contact, the destination path, the stream of content, a
 * stop callback, and whether the path lies on the transporter or inside a guest. The four-argument
 * constructor delegates to the five-argument one with TARGET.TRANSPORTER.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import java.io.InputStream;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A file to write on the transporter or, through it, into a guest.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class UploadFileRequest {

	private TransporterHostInfo hostInfo;

	private String targetPath;

	/**
	 * The request only holds the stream; nothing in this class reads or closes it.
	 */
	private InputStream inputStream;

	private StopCheckCallback stopCheckCallback;

	/**
	 * Stays null after the no-argument constructor until a setter fills it; both other
	 * constructors always set it.
	 */
	private TARGET target;

	/**
	 * An upload to the transporter itself.
	 */
	public UploadFileRequest(final TransporterHostInfo hostInfo, final String targetPath, final InputStream inputStream, final StopCheckCallback stopCheckCallback) {
		this(hostInfo, targetPath, inputStream, stopCheckCallback, TARGET.TRANSPORTER);
	}

	public UploadFileRequest(final TransporterHostInfo hostInfo, final String targetPath, final InputStream inputStream, final StopCheckCallback stopCheckCallback, final TARGET target) {
		this.hostInfo = hostInfo;
		this.targetPath = targetPath;
		this.inputStream = inputStream;
		this.stopCheckCallback = stopCheckCallback;
		this.target = target;
	}

	/**
	 * Chooses where targetPath is resolved: on the transporter host or in a guest reached through
	 * it.
	 */
	public enum TARGET {
		TRANSPORTER, GUEST
	}
}
