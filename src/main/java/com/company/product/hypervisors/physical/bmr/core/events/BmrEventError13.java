/*
 * Builds a transient failure event from message keys, with the item name as the only description
 * argument. A null item gives an empty string.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a failed BMR: the target machine cannot be prepared.
 */
@EventObject(
        uuid = "33B9835B587955548E69327A0191EA6C",
        id = "bmr13",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError13 extends AbstractRepositoryEvent {

    public BmrEventError13(Identifiable item, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // The description takes exactly one argument, so the key's text must not expect more.
        setL7Description("notification.bmr13.text", item == null ? "" : item.getName());
    }
}
