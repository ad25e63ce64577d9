/*
 * Announces that a migration started, either for one backup object or for a whole repository. The
 * constructor chooses the bo or br title and description keys depending on whether a backup object
 * is given. It records the target repository's id, the migration uuid, the object count and the
 * object id. The remaining descriptive fields are left unset by the constructor and can be filled
 * afterwards through Lombok's chained setters.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC001",
        id = "br.migrate.started",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class FederatedRepositoryMigrationStartedEvent extends AbstractRepositoryEvent {

    // This field and the initiator fields below are not touched by the constructor, so they stay
    // null until a setter is called.
    private String federatedRepositoryName;
    private String backupRepositoryName;
    private String backupObjectName;
    private Long backupObjectId;
    private AbstractRequest.INITIATOR initiator;
    private AccountInfo initiatorUser;
    private String uuid;
    // Copied straight from the argument. It is an int, so it defaults to zero only when a setter
    // is never used and the constructor is bypassed, which cannot happen here.
    private int totalBackupObject;

    // fbr and fbrm are always dereferenced and must be non-null. Only backupObject is optional.
    public FederatedRepositoryMigrationStartedEvent(BackupRepository fbr, BackupRepository fbrm, BackupObject backupObject, String uuid, int totalBackupObject) {
        if (backupObject != null) {
            setL7Title("event.federated.bo.migrate.started.title");
            // The object variant names the object first, then fbr, then fbrm. The repository
            // variant drops the object and keeps the same order of repository names.
            setL7Description("event.federated.bo.migrate.started.text", backupObject.getName(), fbr.getName(), fbrm.getName());
        } else {
            setL7Title("event.federated.br.migrate.started.title");
            setL7Description("event.federated.br.migrate.started.text", fbr.getName(), fbrm.getName());
        }
        // The event is keyed to fbrm, the second repository argument, not to fbr.
        lParam = fbrm.getId();
        this.uuid = uuid;
        this.totalBackupObject = totalBackupObject;
        // Null when no backup object was given, which marks a whole-repository migration for
        // anyone reading the event.
        this.backupObjectId = backupObject != null ? backupObject.getId() : null;


    }

}
