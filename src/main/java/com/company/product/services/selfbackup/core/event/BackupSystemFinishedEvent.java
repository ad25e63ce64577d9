/*
 * Event raised when a self-backup run finishes. It carries the run's process UUID and a localized
 * title and description built from resource keys. The constructor turns the successful
 * repositories into a comma-separated name list and the elapsed seconds into readable text through
 * RenderingUtils.prettySeconds. The event is stored rather than transient, at INFO severity.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A self-backup was finished; the repositories it was copied to and the time it took.
 */
@EventObject(
        uuid = "9D1BE0251DB14EC3824FB0DE8FFBDF36",
        id = "sbk.backup.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupSystemFinishedEvent extends AbstractEvent {

    private final String processUuid;

    public BackupSystemFinishedEvent(String processUuid, List<BackupRepository> successfulTargets, int secondsSpent) {
        this.processUuid = processUuid;
        List<Object> names = new ArrayList<>();
        // A null list leaves the name list empty instead of failing, so the description still
        // renders without repository names.
        if (successfulTargets != null) {
            for (BackupRepository br : successfulTargets) {
                names.add(br.getName());
            }
        }
        setL7Title("selfbackup.event.finished.title");
        setL7Description("selfbackup.event.finished.text", RenderingUtils.prettySeconds(secondsSpent), join(names, ", "));
    }

    public String getProcessUuid() {
        return processUuid;
    }
}
