/*
 * Builds a transient failure event from message keys, filling the description with the item name,
 * the transporter name and the target vid. Only the item is null-checked, and it becomes an empty
 * string.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a failed BMR: the transporter the transporter cannot write to the target disk the target disk.
 */
@EventObject(
        uuid = "042F35AADE745ACB94017C0B8CE45121",
        id = "bmr10",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError10 extends AbstractRepositoryEvent {

    public BmrEventError10(Identifiable item, String transporterName, String targetVid, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // The transporter name and target vid are passed exactly as received, so a null reaches
        // the message rendering unchanged.
        setL7Description("notification.bmr10.text", item == null ? "" : item.getName(), transporterName, targetVid);
    }
}
