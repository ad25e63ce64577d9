/*
 * Adds a text encoding, the client time zone and application-specific name-value options to a
 * download request. Equality and toString include the fields of the base request.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import java.util.List;
import org.joda.time.DateTimeZone;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Downloads application items, as text in the given encoding and options.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OlrDownloadRequest extends DownloadRequest {

	private ENCODING encoding;

	private DateTimeZone clientTimeZone;

	/**
	 * The wildcard type lets a list of any DownloadOption implementation be assigned. The list the
	 * getter returns accepts no new elements except null.
	 */
	private List<? extends DownloadOption> options;

	public enum ENCODING {
		UTF_8, UTF_16, ISO_8859_1, WINDOWS_1252
	}

	/**
	 * An application-specific download option.
	 */
	public interface DownloadOption {
		String getName();

		String getValue();
	}
}
