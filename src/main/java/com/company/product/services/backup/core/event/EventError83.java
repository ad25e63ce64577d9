/*
 * Builds a persistent, unique error or warning event for one repository, with a reason in its
 * description. lParam (the repository id) and rParam (the repository type key) identify the
 * repository through ParameterAware.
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
 * A repository allocated to a tenant is not accessible from that tenant; cleared when the tenant
 * attaches it again.
 */
@EventObject(uuid = "3B45148108EF43748B97DA276AD29987", id = "error83", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError83 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError83(BackupRepository br, String reason) {
        setL7Title("notification.error83.title", br.getName());
        // The reason is passed through the inherited getReason before it goes into the
        // description, after the repository's inventory id and name.
        setL7Description("notification.error83.text", InventoryTypeService.toVid(br), br.getName(), getReason(reason));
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
