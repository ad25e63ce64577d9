/*
 * Reports that a repository migration finished, with the repository name and the time taken as
 * description arguments. It uses the same shape as the failed and stopped events: the repository
 * id goes into the inherited lParam, and the migration uuid is kept in a Lombok-backed field. The
 * secondsSpent value is an int and is passed as-is to prettySeconds.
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
@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC002",
        id = "br.migrate.finished",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class FederatedRepositoryMigrationFinishedEvent extends AbstractRepositoryEvent {

    private String uuid;

    // br must be non-null, since its name and id are both read. uuid is stored without any check
    // and may be null.
    public FederatedRepositoryMigrationFinishedEvent(BackupRepository br, String uuid, int secondsSpent) {
        setL7Title("event.federated.br.migrate.finished.title");
        setL7Description("event.federated.br.migrate.finished.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
        lParam = br.getId();
        this.uuid = uuid;
    }

    // Returns the inherited field set in the constructor. Calling a setter can still replace it
    // later.
    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
