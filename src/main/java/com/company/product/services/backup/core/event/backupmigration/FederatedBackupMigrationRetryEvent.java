/*
 * Builds the br.migrate.retry.bme001 event emitted when a migration is going to be retried. The
 * constructor converts the elapsed seconds for display, turns the retry interval into minutes and
 * appends the reason. It has only a class-level @Setter, so the explicit getters are the only
 * readers of lParam and rParam.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@EventObject(uuid = "8A9E9EB53A3021E1013A302D946BME001",
        id = "br.migrate.retry.bme001",
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class FederatedBackupMigrationRetryEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // Seconds are multiplied by 1000 before prettyMilliseconds, so 90 seconds is rendered from
    // 90000 milliseconds.
    public FederatedBackupMigrationRetryEvent(BackupRepository br, long secondsSpent, long retryInterval, Object reason) {
        setL7Title("event.federated.br.migrate.bme001.title");
        // retryInterval is divided by 60000 with long division, so it is read as milliseconds and
        // shown as whole minutes. For example, 150000 becomes 2 and the remaining half minute is
        // dropped.
        setL7Description("event.federated.br.migrate.bme001.text", RenderingUtils.prettyMilliseconds(secondsSpent * 1000),
                retryInterval / (60 * 1000),
                getReason(reason));
        // Set after the text, so a null br throws only once the title and description are already
        // set.
        lParam = br.getId();

    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
