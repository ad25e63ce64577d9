/*
 * Immutable result holding error totals plus notification state grouped by notification type and
 * by hypervisor type; Lombok generates getters, toString and a constructor taking the four fields
 * in declaration order.
 */
package com.company.product.services.notification.visual.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class GetNotificationStateResponse {
    /**
     * Error count across all entries, kept separately from the per-type maps.
     */
    private final int totalErrors;
    private final int totalInventoryErrors;
    private final Map<VisualNotificationServiceIntegration.TYPE, VisualNotificationStateResponse> state;
    private final Map<CommonConstants.HvType, VisualNotificationStateResponse> hypervisorState;
}
