/*
 * Builds an error or warning job event for a failed disk scan. It puts the backup name in the
 * title and the reason and disk name in the description. It also carries the scan log as UTF-8
 * bytes, which CustomInfoAware consumers read through the getter.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;

import java.nio.charset.StandardCharsets;

/**
 * Disk scan error event; the serialized scan log is attached as custom info.
 */
@EventObject(uuid = "5B3839DEC13C4F37939CF97312B5BE1A", id = "error367", supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError367 extends AbstractJobEvent implements CustomInfoAware {

    // Holds the encoded scan log; the constructor sets it, and setCustomInfo can replace it
    // afterwards.
    private byte[] customInfo;

    public EventError367(final Job job,
            final String backupName,
            final String reason,
            final String diskName,
            final ScanDiskResponse.ScanLog scanLog) {

        // Without a job the event carries no job info, but the title, description and scan log are
        // still set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error367.title", backupName);
        setL7Description("notification.error367.text", reason, diskName);
        // The log goes through the same string serialization and UTF-8 encoding as in
        // EventError349 and EventError354.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
