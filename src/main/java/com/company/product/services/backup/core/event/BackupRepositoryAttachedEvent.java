/*
 * Builds a persistent, non-unique info event that records a successful attach of one repository.
 * It keeps the repository id as lParam, and rParam is the repository type key shared by every
 * instance.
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
 * The repository was attached (opened and discovered) successfully, with the time it took.
 */
@EventObject(uuid = "447263AEDAC44E52840BE7E2D76BDC23", id = "br.attached", isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupRepositoryAttachedEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // This field is static and computed once, so it is the same for every instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // durationSeconds goes only into the description text; the event keeps no field for it.
    public BackupRepositoryAttachedEvent(BackupRepository br, int durationSeconds) {
        setL7Title("event.br.attached.title", br.getName());
        // Here the repository's current name (getName) is used, not its desired name.
        setL7Description("event.br.attached.text", InventoryTypeService.toVid(br), br.getName(), durationSeconds);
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
