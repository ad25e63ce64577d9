/*
 * Mutable request naming the notification type to query plus a permission check value; Lombok's
 * chained accessors make each setter return this, so calls can be strung together.
 */
package com.company.product.services.notification.visual.core.integration.call;

import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VisualNotificationStateRequest {
    private VisualNotificationServiceIntegration.TYPE type;
    private String permissionCheck;
}
