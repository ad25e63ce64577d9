/*
 * Carries the bm012 migration failure. The title names the backup, and the description holds the
 * reason as passed through getReason. lParam takes the id of br, while rParam holds the backup
 * repository resource type for all instances. Lombok adds chained setters for the instance fields.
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
 * The migration of a backup off a federated repository member failed; the reason is given.
 * Keyed to the member repository the backup was migrated from.
 */
@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "87A1D0C748A74A2DA8EE047B3E52DF3B",
        id = "br.migrate.bm012",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError12 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so every instance shares it, and Lombok's class-level getter and setter skip it;
    // getRParam below returns it.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // bo and br must not be null, since both are dereferenced without checks; reason goes to
    // getReason as given.
    public BackupMigrationError12(BackupRepository br, BackupObject bo, String reason) {
        setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
        setL7Description("event.federated.br.migrate.bo.failed.bm012.text", getReason(reason));
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
