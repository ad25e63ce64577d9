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
 * Transient event of a failed BMR: the transporter the transporter cannot be reached.
 */
@EventObject(
        uuid = "831B8572748B5A28988AFD7C6E7D0572",
        id = "bmr11",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError11 extends AbstractRepositoryEvent {

    public BmrEventError11(Identifiable item, String transporterName, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // The transporter name is not null-checked, unlike the item, and is passed to the
        // description as received.
        setL7Description("notification.bmr11.text", item == null ? "" : item.getName(), transporterName);
    }
}
