/*
 * Names, by its path, the application database inside an open file-level session that
 * FlrSession.createOlrSession opens. The stop flag it inherits from Request also takes part in
 * equals.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Opens an application (database) found in a file-level session.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class FlrOpenApplicationSessionRequest extends Request {

	private String path;

	public FlrOpenApplicationSessionRequest(final String path) {
		this.path = path;
	}
}
