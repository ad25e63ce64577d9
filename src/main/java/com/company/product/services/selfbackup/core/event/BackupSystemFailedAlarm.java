/*
 * Persistent, unique event with id sbk.backup.failed reporting a failed self-backup run; it keeps
 * the process UUID and builds a localized title and description at construction.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "4E5B8020705A41BAA32508308B6EEEB7",
        id = "sbk.backup.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BackupSystemFailedAlarm extends AbstractEvent {

    private String processUuid;

    // The description key is filled with the time spent, formatted by
    // RenderingUtils.prettySeconds, and with the text the inherited getReason derives from
    // failureReason.
    public BackupSystemFailedAlarm(String processUuid, Object failureReason, int secondsSpent) {
        this.processUuid = processUuid;
        setL7Title("selfbackup.event.failed.title");
        setL7Description("selfbackup.event.failed.text", RenderingUtils.prettySeconds(secondsSpent), getReason(failureReason));
    }

    public String getProcessUuid() {
        return processUuid;
    }
}
