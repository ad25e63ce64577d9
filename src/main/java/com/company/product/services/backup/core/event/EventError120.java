/*
 * Builds a persistent, unique error or warning event for one repository that lacks the free space
 * it needs. The description shows the required size in readable form and the product name taken
 * from branding. lParam (the repository id) and rParam (the repository type key) identify the
 * repository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.utils.RenderingUtils;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Maintenance cannot run because the repository has less free space than it needs.
 */
@EventObject(uuid = "175D847ADFC543D78C89E47C6909BDEF", id = "error120", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError120 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // br and brandingResolver must not be null, because both are dereferenced in the constructor.
    public EventError120(BackupRepository br, long requiredFreeBytes, BrandingResolver brandingResolver) {
        setL7Title("notification.error120.title", br.getName());
        // RenderingUtils.prettyBytes turns requiredFreeBytes into a readable size string; the raw
        // byte count is not stored.
        setL7Description("notification.error120.text", InventoryTypeService.toVid(br), br.getName(),
                RenderingUtils.prettyBytes(requiredFreeBytes), brandingResolver.getProductName());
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
