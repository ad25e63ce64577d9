/*
 * A transient BMR event that may be raised with error or warning severity, under the "cannot be
 * started" title. Unlike the other events here, its description names only the backup object.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.util.lock.model.LockContainer;

/**
 * Transient event for a BMR that cannot start: the recovery point is locked by another activity.
 */
@EventObject(
        uuid = "3C868C64946451E2A34254B8EBE88BE2",
        id = "bmr6",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError6 extends AbstractRepositoryEvent {

    // Of the four arguments, only backupObject feeds the texts, as the single description
    // argument.
    public BmrEventError6(Identifiable object, Identifiable backupObject, LockContainer lockContainer, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.cannot.started");
        // A null backupObject renders as an empty name, so the description still has its one
        // argument.
        setL7Description("notification.bmr6.text", backupObject == null ? "" : backupObject.getName());
    }
}
