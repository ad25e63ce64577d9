/*
 * Builds the job event error348 for a scanned backup. It carries the scan log as serialized custom
 * info, a title with the backup name, and a description with no arguments. The job is optional
 * here: with a null job no job info is set. No related objects are linked.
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

@EventObject(uuid = "BA4D8E0414A64E6C9353E996A3A04F02", id = "error348", supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError348 extends AbstractJobEvent implements CustomInfoAware {

    // Holds the same text as the id in the annotation.
    public static final String ERROR_348 = "error348";

    private byte[] customInfo;

    public EventError348(final Job job, final String backupName, final ScanDiskResponse.ScanLog scanLog) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }

        setL7Title("notification.error348.title", backupName);
        setL7Description("notification.error348.text");

        // The scan log is serialized by RenderingUtils and stored as UTF-8 bytes through
        // setCustomInfo.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        // Returns the stored array itself, so any change a caller makes to it is seen by this
        // event.
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
