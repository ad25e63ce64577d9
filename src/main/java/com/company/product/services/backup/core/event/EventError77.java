/*
 * Builds a persistent, non-unique warning or error event for a backup whose recovery points were
 * not removed. The text names both the backup and its repository, and the event is keyed to the
 * repository (lParam) and the repository type key (rParam).
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Recovery points of a backup could not be removed because the backup's repository could not be
 * locked or reached.
 */
@EventObject(uuid = "B98C8E2B864E4C3F805CCF3291E4BC7F", id = "error77", isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError77 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // Both arguments must not be null, because both are dereferenced.
    public EventError77(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error77.title", bo.getName());
        setL7Description("notification.error77.text", InventoryTypeService.toVid(bo), bo.getName(), InventoryTypeService.toVid(br), br.getName());
        // lParam is the repository id, not the backup's, even though the title names the backup.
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
