/*
 * Builds a persistent, non-unique warning or error event for one repository that could not be
 * removed. The description includes a reason, and the event carries the repository id (lParam) and
 * the repository type key (rParam) for ParameterAware lookups.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The repository could not be removed (deleted and recreated) before a scheduled attach.
 */
@EventObject(uuid = "77BC49BFC198445FB14CB31C9962A520", id = "br.remove.failed", isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryRemoveFailedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryRemoveFailedAlarm(BackupRepository br, String reason) {
        setL7Title("event.br.remove.failed.title", br.getName());
        // The reason is passed through the inherited getReason before it goes into the
        // description, so the value shown may differ from the raw string.
        setL7Description("event.br.remove.failed.text", InventoryTypeService.toVid(br), br.getName(), getReason(reason));
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
