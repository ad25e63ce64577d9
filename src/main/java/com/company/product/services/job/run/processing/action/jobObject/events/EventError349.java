/*
 * Builds an error or warning job event for a failed disk scan. The constructor links the job when
 * one is given and fills localized title and description keys from the backup name, reason and
 * disk name. It also stores the scan log as UTF-8 text bytes, which are exposed through the
 * CustomInfoAware getter and setter.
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
@EventObject(uuid = "9A5B884BC13C4FEB9753DB38EF70A47D", id = "error349", supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError349 extends AbstractJobEvent implements CustomInfoAware {

    private byte[] customInfo;

    public EventError349(final Job job, final String backupName, final String reason, final String diskName, final ScanDiskResponse.ScanLog scanLog) {
        // A null job is allowed; the event is then created without job info, while title,
        // description and scan log are still set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error349.title", backupName);
        setL7Description("notification.error349.text", reason, diskName);
        // The scan log is rendered to a string and encoded as UTF-8, so readers of getCustomInfo
        // must decode the bytes with the same charset.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }

}
