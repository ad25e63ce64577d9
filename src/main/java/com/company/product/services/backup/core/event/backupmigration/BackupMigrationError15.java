/*
 * Carries the bm015 migration failure, which involves two repositories. The id of br becomes
 * lParam, while repository is only named in the description, after the transporter's name. The
 * title names the backup. The static rParam gives the backup repository resource type, and Lombok
 * adds chained setters for the instance fields.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The migration of a backup failed because the transporter could not reach the given member.
 * Keyed to the member repository the backup was migrated from.
 */
@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "1B8C0290D7C14C53BC01EE42C3C5AC0C",
        id = "br.migrate.bm015",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError15 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // br and bo must not be null. br keys the event, while repository is only named in the text.
    public BackupMigrationError15(BackupRepository br, BackupObject bo, TransporterHost transporter, BackupRepository repository) {
        setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
        // transporter and repository may each be null, which gives a null argument. Here the
        // transporter comes first and the repository second, the reverse of bm016.
        setL7Description("event.federated.br.migrate.bo.failed.bm015.text", transporter == null ? null : transporter.getName(), repository == null ? null : repository.getName());
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
