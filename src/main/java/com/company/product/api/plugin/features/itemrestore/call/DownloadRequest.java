package com.company.product.api.plugin.features.itemrestore.call;

import java.io.OutputStream;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Writes the items of the paths to a stream, raw or packed into one zip.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class DownloadRequest extends Request {

	private String[] paths;

	private OutputStream stream;

	private DownloadListener listener;

	private OUTPUT_TYPE outputType;

	private String comment;

	private String requestId;

	public enum OUTPUT_TYPE {
		FILE_RAW, FILE_ZIP
	}
}
