/*
 * A transient BMR event that may be raised with error or warning severity. It names an item and a
 * backup repository under the shared "failed" title, and its texts are fixed when it is
 * constructed.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a BMR: the recovery point cannot be read from backup repository the repository.
 */
@EventObject(
        uuid = "E3AA35C4B7D95EFC8AE5F8A299684D5F",
        id = "bmr3",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError3 extends AbstractRepositoryEvent {

    // The description key takes the item name first and the repository name second.
    public BmrEventError3(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // Either argument may be null: a null item or repository renders as an empty string
        // instead of throwing, so the event can be built even when only one side is known.
        setL7Description("notification.bmr3.text", item == null ? "" : item.getName(), repository == null ? "" : repository.getName());
    }
}
