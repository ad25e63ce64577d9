package com.company.product.services.flr.core.call;

import lombok.ToString;

/**
 * Close the item recovery session of {@code sessionUuid} (as returned when it was opened).
 */
@ToString(callSuper = true)
public class CloseRequest extends AbstractCloseRequest {
}
