/*
 * A transient BMR event that may be raised with error or warning severity. It reports an item and
 * a backup repository under the shared "failed" title, and its texts are set at construction.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Transient event of a BMR: data cannot be read from backup repository the repository.
 */
@EventObject(
        uuid = "333A6147EF4658FA90A08349E7C720D5",
        id = "bmr7",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError7 extends AbstractRepositoryEvent {

    // The description arguments are, in order, the item name and the repository name.
    public BmrEventError7(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.failed");
        // Null item or repository each fall back to an empty string rather than failing the
        // construction.
        setL7Description("notification.bmr7.text", item == null ? "" : item.getName(), repository == null ? "" : repository.getName());
    }
}
