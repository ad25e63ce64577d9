/*
 * A transient BMR event that may be raised with error or warning severity. It names an item and a
 * backup repository under the shared "failed" title, with texts fixed at construction.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a BMR: backup repository the repository is out of space or inconsistent.
 */
@EventObject(
        uuid = "55BF78E6F3495E0C94C724C61C6A6CDA",
        id = "bmr9",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError9 extends AbstractRepositoryEvent {

    // The description arguments are, in order, the item name and the repository name.
    public BmrEventError9(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // Either null argument becomes an empty string rather than a NullPointerException.
        setL7Description("notification.bmr9.text", item == null ? "" : item.getName(), repository == null ? "" : repository.getName());
    }
}
