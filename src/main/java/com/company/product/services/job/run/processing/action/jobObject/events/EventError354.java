/*
 * Builds an error or warning job event for a failed disk scan, exposing its id through the
 * ERROR_354 constant that the annotation also uses. The constructor optionally links the job and
 * fills the title from the backup name and the description from the reason. It keeps the scan log
 * as UTF-8 bytes for CustomInfoAware readers.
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
@EventObject(uuid = "7ABC4D0AD81041768CCC4FAE88806BA5", id = EventError354.ERROR_354, supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError354 extends AbstractJobEvent implements CustomInfoAware {

    // Shared with the @EventObject id, so other code can refer to this event type without
    // repeating the literal.
    public static final String ERROR_354 = "error354";

    private byte[] customInfo;

    public EventError354(final Job job, final String backupName, final String reason, final ScanDiskResponse.ScanLog scanLog) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error354.title", backupName);
        setL7Description("notification.error354.text", reason);
        // The serialized scan log is encoded as UTF-8; consumers must decode it with that charset.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }

}
