package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Base of item-restore session results.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class Result {
}
