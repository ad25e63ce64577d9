/*
 * Describes the error event br.migrate.bm009, where a backup object's migration cannot start
 * because an activity failed either on the repository or on the object itself. The constructor's
 * flag selects which of two description keys is used and which name fills it. In both cases the
 * title names the object, and lParam holds the repository id.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "8A9E9EB53A3021E1013A302D946BM009",
        id = "br.migrate.bm009",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError9 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // The activity string is passed unchanged as the second description argument in both branches.
    public BackupMigrationError9(BackupRepository br, BackupObject bo, boolean isRepoError, String activity) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title",
                   bo.getName());

        // When isRepoError is true, the repository name and the bm009.br key are used. When it is
        // false, the object name goes into the bm009.bo key instead, so the object's name then
        // appears in both the title and the description.
        if (isRepoError) {
            setL7Description("event.federated.br.migrate.bo.cannot.start.bm009.br.text", br.getName(), activity);
        } else {
            setL7Description("event.federated.br.migrate.bo.cannot.start.bm009.bo.text", bo.getName(), activity);
        }

        // The repository id is recorded whichever branch ran, so the event stays tied to the
        // repository even for object-side errors.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
