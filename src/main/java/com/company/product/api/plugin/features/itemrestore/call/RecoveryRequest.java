package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Base of recovery requests; the stop callback is run when the user stops the recovery.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class RecoveryRequest extends Request {

	private Runnable stopCallback;
}
