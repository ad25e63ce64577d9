/*
 * Builds a transient event whose title and description are message keys set in the constructor.
 * The description takes the backup object, repository and transporter host names in that order,
 * and a null object gives an empty string in its place. The annotation lets the event be raised as
 * either an error or a warning.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Transient event for a BMR that cannot start: the repository cannot be reached from the transporter that serves it.
 */
@EventObject(
        uuid = "B99FC2EEC0975A208913C103FEDDBE18",
        id = "bmr1",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError1 extends AbstractRepositoryEvent {

    // Argument order matters: the description key expects the backup object name first, then the
    // repository name, then the transporter host name.
    public BmrEventError1(BackupRepository repository, TransporterHost transporterHost, BackupObject backupObject, JobTypeDescriptor descriptor) {
        // This title key differs from the shared failed-BMR title used by most of the other BMR
        // events.
        setL7Title("notification.bmr.cannot.started");
        setL7Description("notification.bmr1.text", backupObject == null ? "" : backupObject.getName(),
                repository == null ? "" : repository.getName(), transporterHost == null ? "" : transporterHost.getName());
    }
}
