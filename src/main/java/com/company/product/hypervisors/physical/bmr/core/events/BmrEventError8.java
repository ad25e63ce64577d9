/*
 * A transient BMR event that may be raised with error or warning severity. It names an item and a
 * backup repository under the "cannot be started" title that bmr4 and bmr6 share.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a BMR: backup repository the repository is being maintained.
 */
@EventObject(
        uuid = "5B98DFE75F1F5F36A79691F1A142ECDD",
        id = "bmr8",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError8 extends AbstractRepositoryEvent {

    // The texts are fixed once here. The description takes the item name, then the repository
    // name.
    public BmrEventError8(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.cannot.started");
        // A null item or repository renders as an empty string, so the event can be built with
        // partial information.
        setL7Description("notification.bmr8.text", item == null ? "" : item.getName(), repository == null ? "" : repository.getName());
    }
}
