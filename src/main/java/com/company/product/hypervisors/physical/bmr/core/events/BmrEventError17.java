/*
 * A transient BMR event that may be raised with error or warning severity and carries only
 * localized texts. Its title key is the same "failed" title that bmr3, bmr7 and bmr9 use.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a failed BMR: the transporter the transporter stopped responding.
 */
@EventObject(
        uuid = "080B2005B41358C587797F6D51404CB1",
        id = "bmr17",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError17 extends AbstractRepositoryEvent {

    // The texts are set once, at construction. The description takes two arguments in this order:
    // the item's name, then the transporter name.
    public BmrEventError17(Identifiable item, String transporterName, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // A null item renders as an empty name, but transporterName is passed on as given.
        setL7Description("notification.bmr17.text", item == null ? "" : item.getName(), transporterName);
    }
}
