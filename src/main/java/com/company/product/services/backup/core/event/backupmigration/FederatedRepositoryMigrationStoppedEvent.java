/*
 * Reports that a repository migration was stopped, giving the repository name and elapsed time in
 * the description. The repository id goes into the inherited lParam, and the migration uuid is
 * stored for the Lombok-generated getUuid and chained setUuid. No getter overrides are declared,
 * so lParam and rParam are read through whatever AbstractRepositoryEvent provides.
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
@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC003",
        id = "br.migrate.stopped",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class FederatedRepositoryMigrationStoppedEvent extends AbstractRepositoryEvent {

    private String uuid;

    // br is dereferenced twice, for its name and its id, so it must not be null.
    public FederatedRepositoryMigrationStoppedEvent(BackupRepository br, String uuid, int secondsSpent) {
        setL7Title("event.federated.br.migrate.stopped.title");
        // The secondsSpent value is formatted by RenderingUtils.prettySeconds before it reaches
        // the localized text.
        setL7Description("event.federated.br.migrate.stopped.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
        lParam = br.getId();
        this.uuid = uuid;
    }
}
