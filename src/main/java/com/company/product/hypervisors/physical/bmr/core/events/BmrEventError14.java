/*
 * Builds a transient event about target disks, with the target vid as its only description
 * argument and an empty string when it is null. A flag picks between the warning and the failure
 * title.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a failed BMR: the target disks are not suitable for the recovery.
 */
@EventObject(
        uuid = "E6FFF32357045C56AC55B2DAF7E3C7CF",
        id = "bmr14",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError14 extends AbstractRepositoryEvent {

    public BmrEventError14(String targetVid, boolean warning, JobTypeDescriptor descriptor) {
        // warning true uses the warning title key, and false uses the shared failed-BMR title. The
        // description key is the same either way.
        setL7Title(warning ? "notification.bmr.warning" : "notification.bmr.failed");
        setL7Description("notification.bmr14.text", targetVid == null ? "" : targetVid);
    }
}
