/*
 * Describes a persistent event raised when the protection coverage report could not be created,
 * declared for error, warning and info severities. Unlike the group and job events, the
 * description carries only the reason, and a null reason is replaced by the common.reason.logs key
 * before getReason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "2C904F825D669C06015D669C068B0000",
        id = "reporting.protection.coverage.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO}
)
public class CannotCreateProtectionCoverageReportEvent extends AbstractEvent {

    public CannotCreateProtectionCoverageReportEvent(String reason) {

        setL7Title("event.reporting.protection.coverage.failed.title");
        setL7Description("event.reporting.protection.coverage.failed.text",
                getReason(reason != null ? reason : i18nKey("common.reason.logs")));
    }
}
