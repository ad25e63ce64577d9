/*
 * Builds a persistent, unique error or warning event that reports a repository needing manual
 * repair. The description includes the product name from branding, and the repository id (lParam)
 * and the repository type key (rParam) identify the repository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Self-healing found the repository damaged beyond what it can repair; the repository needs a
 * manual repair.
 */
@EventObject(uuid = "CC1100AB82F84E129CE893097642914D", id = "error154", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError154 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // brandingResolver is called on every construction, so it must not be null.
    public EventError154(BackupRepository br, BrandingResolver brandingResolver) {
        setL7Title("notification.error154.title", br.getName());
        // The arguments are the repository's inventory id, its name and the product name, in that
        // order.
        setL7Description("notification.error154.text", InventoryTypeService.toVid(br), br.getName(), brandingResolver.getProductName());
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
