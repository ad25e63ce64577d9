/*
 * Builds the transient notification that a recovery has stopped because of a repository action.
 * The action is turned into a description string by the inherited getDescription, wrapped as a
 * localization key and placed in the text together with the name of the affected object.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
        uuid = "0B78FD8B2DCF465CA17613CC7E91B192",
        id = "bmr18",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BmrEventError18 extends AbstractRepositoryEvent {

    //region [Constructor]

    public BmrEventError18(Identifiable object, BackupService.REPO_ACTION action) {

        // getDescription comes from the repository event base class; its result is passed through
        // i18nKey so the text shows the localized wording rather than the raw string.
        String i18n = getDescription(action);
        setL7Title("notification.bmr.has.stopped");
        // object must not be null, since its name is read here for the second description
        // argument.
        setL7Description("notification.bmr18.text", i18nKey(i18n), object.getName());
    }

    //endregion
}
