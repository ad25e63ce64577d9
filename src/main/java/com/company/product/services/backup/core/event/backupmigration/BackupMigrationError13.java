/*
 * Carries the bm013 migration failure. The title names the backup, and the description names the
 * transporter and then br. lParam holds the id of br for getLParam, while the static rParam gives
 * the backup repository resource type. Lombok adds chained setters for the instance fields.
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
 * The migration of a backup failed because the transporter serving the member is not available.
 * Keyed to the member repository the backup was migrated from.
 */
@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "4D17074EE3FC48F4880B2127D992AC17",
        id = "br.migrate.bm013",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError13 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so every instance shares it; Lombok's class-level accessors skip static fields,
    // which is why getRParam exists.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    public BackupMigrationError13(BackupRepository br, BackupObject bo, TransporterHost transporter) {
        setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
        // transporter may be null, in which case the first description argument is null; br and bo
        // must not be null.
        setL7Description("event.federated.br.migrate.bo.failed.bm013.text", transporter == null ? null : transporter.getName(), br.getName());
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
