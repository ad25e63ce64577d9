/*
 * Builds a transient failure event from message keys, filling the description with the item name
 * and the transporter name. A null item becomes an empty string.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a failed BMR: the transporter the transporter ran out of resources.
 */
@EventObject(
        uuid = "8A3D1F2382525AA1A5447D13FBD9B640",
        id = "bmr12",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError12 extends AbstractRepositoryEvent {

    public BmrEventError12(Identifiable item, String transporterName, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // Only the item is guarded against null; the transporter name goes into the description as
        // received.
        setL7Description("notification.bmr12.text", item == null ? "" : item.getName(), transporterName);
    }
}
