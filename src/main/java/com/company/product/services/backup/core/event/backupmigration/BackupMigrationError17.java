/*
 * Carries the bm017 migration failure. The title names the backup, and the description names only
 * the transporter. lParam holds the id of br for getLParam, and the static rParam gives the backup
 * repository resource type. Lombok adds chained setters for the instance fields.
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
 * The migration of a backup failed because the transporter ran out of resources (memory or
 * space) while copying the backup.
 * Keyed to the member repository the backup was migrated from.
 */
@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "F2BEE9691B8C4FC596A2DAC7AF0B1679",
        id = "br.migrate.bm017",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError17 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so there is one value for all instances and no Lombok accessor; getRParam returns
    // it.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // br and bo must not be null, since both are dereferenced without checks.
    public BackupMigrationError17(BackupRepository br, BackupObject bo, TransporterHost transporter) {
        setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
        // A null transporter gives a null name argument. br is not named in the text; it only
        // supplies lParam.
        setL7Description("event.federated.br.migrate.bo.failed.bm017.text", transporter == null ? null : transporter.getName());
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
