/*
 * Builds a transient failure event from message keys, filling the description with the item name,
 * the transporter name and the target vid. Only the item is null-checked.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a failed BMR: the transporter the transporter lost the connection to the target disk the target disk.
 */
@EventObject(
        uuid = "A46637689C355E5A81CA9124E325C071",
        id = "bmr16",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError16 extends AbstractRepositoryEvent {

    public BmrEventError16(Identifiable item, String transporterName, String targetVid, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // Same argument order as the bmr10 event: item, transporter, target vid. The last two are
        // passed as received and may be null.
        setL7Description("notification.bmr16.text", item == null ? "" : item.getName(), transporterName, targetVid);
    }
}
