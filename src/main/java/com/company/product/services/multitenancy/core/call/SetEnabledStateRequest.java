/*
 * Holds the settings for changing the enabled state of the listed tenant uuids, with chained
 * setters so a request can be built in one expression.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SetEnabledStateRequest
{
    /**
     * Primitive booleans default to false when their setters are never called.
     */
    private boolean enable;
    private boolean failOnError;
    private MultitenancyConstants.STATE_CHANGE_REASON oldReason;
    private MultitenancyConstants.STATE_CHANGE_REASON reason;
    private List<String> targetTenantUuids;
}
