/*
 * Carries the bm014 migration failure, which needs no extra data. The backup name appears in both
 * the title and the description, followed in the description by the name of br. The id of br
 * becomes lParam, and the static rParam gives the backup repository resource type. Lombok adds
 * chained setters for the instance fields.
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
 * The migration of a backup failed because the backup is damaged in the source member.
 * Keyed to the member repository the backup was migrated from.
 */
@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "430C17FCCDFC4E24B9B6EA3AE1C25BE3",
        id = "br.migrate.bm014",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError14 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Shared by all instances; being static, it gets no Lombok accessor, so getRParam returns it.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // Neither argument is checked for null, so both must be present.
    public BackupMigrationError14(BackupRepository br, BackupObject bo) {
        setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
        setL7Description("event.federated.br.migrate.bo.failed.bm014.text", bo.getName(), br.getName());
        // The same repository whose name appears in the text keys the event.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
