/*
 * Reports that a whole repository migration failed. The constructor puts the repository name and
 * the elapsed time, formatted by RenderingUtils.prettySeconds, into the description and stores the
 * repository id in the inherited lParam. Unlike the per-object error events, it is declared unique
 * = true.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC004",
        id = "br.migrate.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class FederatedRepositoryMigrationFailedEvent extends AbstractRepositoryEvent {
    // The migration uuid passed in at construction. Lombok generates getUuid and a chained setUuid
    // for it.
    private String uuid;

    public FederatedRepositoryMigrationFailedEvent(BackupRepository br, String uuid, int secondsSpent) {
        setL7Title("event.federated.br.migrate.failed.title");
        setL7Description("event.federated.br.migrate.failed.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
        lParam = br.getId();
        this.uuid = uuid;

    }


    // Overrides the inherited getter only to return the same inherited field, so the value is
    // whatever the constructor or a later setter stored.
    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
