/*
 * Holds calculateExpirationDate's result: each picked savepoint timestamp mapped to its expiry,
 * with unpicked savepoints absent.
 */
package com.company.product.services.savepoint.core.call;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class CalculateExpiredDateResponse {
    private Map<DateTime, DateTime> expiredMap;

    public CalculateExpiredDateResponse(Map<DateTime, DateTime> expiredMap) {
        this.expiredMap = expiredMap;
    }
}
