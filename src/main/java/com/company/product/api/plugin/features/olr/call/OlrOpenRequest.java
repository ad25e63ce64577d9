/*
 * Adds only an operation timeout in seconds to the base open request. As a primitive int, the
 * timeout is zero unless set.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Opens an application database session.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OlrOpenRequest extends Request {

	private int operationTimeoutSeconds;
}
