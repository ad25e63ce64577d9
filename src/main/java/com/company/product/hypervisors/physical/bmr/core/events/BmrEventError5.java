/*
 * Builds the transient notification that a recovery cannot start because the repository is
 * detached. The description names the repository and the detach reason, rendered through the
 * inherited getDescription and i18nKey. It allows only ERROR and WARNING severity, never INFO.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(
        uuid = "CCA4633F5D554679804FAA81D2DD9613",
        id = "bmr5",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError5 extends AbstractRepositoryEvent {

    //region [Constructor]

    public BmrEventError5(Identifiable object, BackupRepository repository, JobTypeDescriptor descriptor, StateInfo.DETACH_REASON reason) {

        // The reason is converted by the base class into a description string, then wrapped as a
        // localization key below.
        String i18n = getDescription(reason);
        setL7Title("notification.bmr.cannot.started");
        // Only the repository and the reason reach the text; the object and job descriptor do not
        // appear in either the title or the description.
        setL7Description("notification.bmr5.text", repository.getName(), i18nKey(i18n));
    }



    //endregion
}
