/*
 * Builds a job event for a disk scan result and carries the scan log with it as the UTF-8 bytes of
 * its serialized form. The constructor attaches job info only when a job is given, then fills the
 * title and description. It then stores the serialized log through setCustomInfo, and
 * getCustomInfo is the CustomInfoAware accessor that hands those bytes back.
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

@EventObject(uuid = "4302441212F84C13BC117D3293A3BCA7",
        id = "mal02",
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventMal02 extends AbstractJobEvent implements CustomInfoAware {
    // Holds the same string as the annotation's id, so the two must stay equal.
    public static final String MAL_02 = "mal02";
    private byte[] customInfo;

    public EventMal02(final Job job, final String backupName, final String message, final String diskName, final ScanDiskResponse.ScanLog scanLog) {
        // A null job is accepted: the event is then built with no job info at all.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error.mal02.title", backupName);
        setL7Description("notification.error.mal02.text", message, diskName);
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    // Stores the given array reference as is; the constructor calls this once, and any later call
    // replaces the serialized log.
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
