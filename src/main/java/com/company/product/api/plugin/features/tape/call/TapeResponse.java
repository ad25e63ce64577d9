/*
 * Base outcome of tape device calls.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Base of tape device responses.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TapeResponse {

	/**
	 * Defaults to true, so a response counts as a success until a failure sets it false and fills
	 * reason and message.
	 */
	private boolean success = true;

	private TapeConstants.REASON reason;

	private String message;
}
