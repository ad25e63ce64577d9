/*
 * Builds an error or warning job event for a scan that could not run. It chooses one of three
 * description fragments by failure reason and, for some reasons, adds the scan server requirements
 * link.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.ScanServerServiceConstants;

/**
 * Scan failure event whose description depends on the failure reason.
 */
@EventObject(uuid = "1E91638DA3C54302811F0DDD4DA4FAED", id = "error351", supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError351 extends AbstractJobEvent {
    // Each constant maps to its own text fragment in the constructor's switch.
    public enum FAILED_REASON {
        MOUNT_DISK_FAILED, OS_DISK_NOT_SELECTED, SCAN_SERVER_NOT_AVAILABLE
    }

    /**
     * Some reasons additionally get a link to the scan server requirements.
     */
    public EventError351(final Job job,
            final FAILED_REASON failedReason,
            final String scanServerName,
            final String backupName) {

        // Set to true only by the reasons that need the link. When it stays false, an empty string
        // goes in the link's place, so the description always gets the same number of arguments.
        boolean needLearnMoreLink = false;

        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }

        I18nKey errorSection = null;
        // failedReason must be non-null, since switching on a null enum throws
        // NullPointerException. For example, SCAN_SERVER_NOT_AVAILABLE with server name X yields
        // text1 filled with X plus the link. OS_DISK_NOT_SELECTED yields text3, which takes no
        // server name, also with the link.
        switch (failedReason) {
        case SCAN_SERVER_NOT_AVAILABLE:
            errorSection = Lang.toKey("notification.error351.text1", scanServerName);
            needLearnMoreLink = true;
            break;
        case MOUNT_DISK_FAILED:
            errorSection = Lang.toKey("notification.error351.text2", scanServerName);
            break;
        case OS_DISK_NOT_SELECTED:
            errorSection = Lang.toKey("notification.error351.text3");
            needLearnMoreLink = true;
            break;
        // The three current constants all have cases, so this branch is not reached; a new
        // constant without a case would leave errorSection null.
        default:
            // noop
        }

        setL7Title("notification.error351.title", backupName);
        setL7Description("notification.error351.text",
                errorSection,
                needLearnMoreLink ? ScanServerServiceConstants.LINK_REQUIREMENTS : "");
    }
}
