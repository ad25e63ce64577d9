/*
 * Reports that a repository migration stopped ungracefully, optionally naming the backup object
 * involved. It extends AbstractRepositoryEvent, so lParam is inherited rather than declared here.
 * The constructor picks a title key depending on whether an object was given, always uses the same
 * description, and keeps the migration uuid for getUuid.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "AA7E2D43CD434F4AB133A2611630D468",
        id = "br.migrate.stopped.ungracefully",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationStoppedUngracefully extends AbstractRepositoryEvent {

    private String uuid;

    // Only bo may be null. br is always dereferenced for its id.
    public BackupMigrationStoppedUngracefully(String uuid, BackupRepository br, BackupObject bo) {
        final boolean noBackupObject = bo == null;

        // With a null bo, the ungracefully-stopped title gets an empty string as its argument.
        // Otherwise the shared bo.failed title gets the object's name, so bo.getName() is only
        // reached when bo is non-null.
        setL7Title(noBackupObject ? "event.federated.br.migrate.failed.by.stopped.ungracefully.title"
                : "event.federated.br.migrate.bo.failed.title", noBackupObject ? "" : bo.getName());

        setL7Description("event.federated.br.migrate.bo.failed.by.stopped.ungracefully.text");

        this.uuid = uuid;
        lParam = br.getId();
    }

    public String getUuid() {
        return uuid;
    }

}
