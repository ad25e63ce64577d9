/*
 * Carries the bm018 migration failure. The title names the backup, and the description names only
 * repository. lParam holds the id of br, which can be a different repository from the one named.
 * The static rParam gives the backup repository resource type, and Lombok adds chained setters for
 * the instance fields.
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

/**
 * The migration of a backup failed because the given member has not enough free space.
 * Keyed to the member repository the backup was migrated from.
 */
@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "2E9EBE8C4F514A8897C2FF0A9B9177A7",
        id = "br.migrate.bm018",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError18 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static and shared by all instances; Lombok's class-level accessors skip it, so getRParam
    // returns it.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // br and bo must not be null. br keys the event, and repository is only named in the text.
    public BackupMigrationError18(BackupRepository br, BackupObject bo, BackupRepository repository) {
        setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
        // A null repository gives a null name argument.
        setL7Description("event.federated.br.migrate.bo.failed.bm018.text", repository == null ? null : repository.getName());
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
