/*
 * Builds a persistent, non-unique info event for a change to a repository's settings. The title
 * and description use the desired name, and the event carries the repository id (lParam) and the
 * repository type key (rParam).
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
 * The repository's settings were changed; listeners sync the repository (found by lParam) to the
 * tenants it is assigned to.
 */
@EventObject(uuid = "E44161D68D9E419CA63BBF74F06B13B7", id = "br.updated", isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupRepositoryUpdatedEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryUpdatedEvent(BackupRepository br) {
        // getNameDesired is used so that the event shows the name as edited, which may differ from
        // the current name until the edit is applied.
        setL7Title("event.br.updated.title", br.getNameDesired());
        setL7Description("event.br.updated.text", InventoryTypeService.toVid(br), br.getNameDesired());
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
