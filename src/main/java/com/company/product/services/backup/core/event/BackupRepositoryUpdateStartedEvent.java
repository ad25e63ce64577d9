/*
 * Builds a persistent, non-unique info event that marks the start of a repository update. The
 * title and description use the repository's current name, and the event carries the repository id
 * (lParam) and the repository type key (rParam).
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
 * An update (attach with the edited settings) of the repository started; its progress is reported
 * into this event.
 */
@EventObject(uuid = "777E0E1980644849AAD2E86730E5B847", id = "br.update.started", isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupRepositoryUpdateStartedEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryUpdateStartedEvent(BackupRepository br) {
        setL7Title("event.br.update.started.title", br.getName());
        setL7Description("event.br.update.started.text", InventoryTypeService.toVid(br), br.getName());
        // lParam is the only per-instance parameter; rParam is static.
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
