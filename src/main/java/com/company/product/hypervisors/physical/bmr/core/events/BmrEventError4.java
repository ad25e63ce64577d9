/*
 * A transient BMR event that may be raised with error or warning severity. It names an item and a
 * backup repository under the "cannot be started" title that bmr6 and bmr8 also use.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a BMR: backup repository the repository is not accessible.
 */
@EventObject(
        uuid = "972ACF7AC1625BC8ACF83B376D947792",
        id = "bmr4",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError4 extends AbstractRepositoryEvent {

    // The texts are fixed at construction. The description arguments are the item name, then the
    // repository name.
    public BmrEventError4(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.cannot.started");
        // Null item or repository each become an empty string, so a missing model object still
        // yields a renderable event.
        setL7Description("notification.bmr4.text", item == null ? "" : item.getName(), repository == null ? "" : repository.getName());
    }
}
