package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Base of item-restore session requests; a set stop flag asks the plugin to end the call.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class Request {

	private boolean stop;
}
