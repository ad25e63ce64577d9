/*
 * Event raised when a self-backup run is stopped. It carries the run's process UUID and a
 * localized description with the readable elapsed time and the comma-joined names of the
 * repositories already copied to. The event is stored rather than transient, at INFO severity.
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
 * A self-backup was stopped; the repositories it was copied to and the time it took.
 */
@EventObject(
        uuid = "6403477C4F7749AA9EB98B0148770197",
        id = "sbk.backup.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupSystemStoppedEvent extends AbstractEvent {

    private final String processUuid;

    public BackupSystemStoppedEvent(String processUuid, List<BackupRepository> successfulTargets, int secondsSpent) {
        this.processUuid = processUuid;
        List<Object> names = new ArrayList<>();
        // A null list leaves the name list empty, so a run stopped before any copy succeeded still
        // gets a description.
        if (successfulTargets != null) {
            for (BackupRepository br : successfulTargets) {
                names.add(br.getName());
            }
        }
        setL7Title("selfbackup.event.stopped.title");
        setL7Description("selfbackup.event.stopped.text", RenderingUtils.prettySeconds(secondsSpent), join(names, ", "));
    }

    public String getProcessUuid() {
        return processUuid;
    }
}
