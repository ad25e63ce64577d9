/*
 * Carries whether a stop-all call succeeded and which operation names still remain.
 */
package com.company.product.services.util.operation.call;

import java.util.List;

public record StopAllResponse(boolean success, List<String> remainingOperationNames) {
}
