/*
 * Builds a persistent reporting event for a group report that could not be created, declared for
 * error, warning and info severities. The constructor sets a title key and a description key
 * filled with the group name and a reason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9ED23B3925BC013B3930620B0001",
        id = "reporting.group.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO}
)
public class CannotCreateGroupReportEvent extends AbstractEvent {

    public CannotCreateGroupReportEvent(String groupName, String reason) {

        setL7Title("event.reporting.group.failed.title");
        // A null reason is replaced by the i18n key common.reason.logs before getReason formats it
        // as the second description argument.
        setL7Description("event.reporting.group.failed.text", groupName,
                getReason(reason != null ? reason : i18nKey("common.reason.logs")));
    }

}
