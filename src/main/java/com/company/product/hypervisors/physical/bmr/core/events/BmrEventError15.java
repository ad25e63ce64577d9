/*
 * Builds a transient failure event from message keys, filling the description with the item name
 * and then the repository name. A null for either becomes an empty string.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a BMR: the backup in repository the repository is encrypted and no password was given.
 */
@EventObject(
        uuid = "7AF79A03855553C198B42530DDC851A4",
        id = "bmr15",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError15 extends AbstractRepositoryEvent {

    public BmrEventError15(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // Both arguments are null-checked, so the description always gets two strings in the order
        // item then repository.
        setL7Description("notification.bmr15.text", item == null ? "" : item.getName(), repository == null ? "" : repository.getName());
    }
}
