/*
 * Defines a persistent event raised when a Proxmox discovery item needs confirmation before
 * proceeding, with the item's host and a type name in its localized title. Two parameters tie the
 * event to the item: lParam holds the item's id, and rParam holds the type uuid of the Proxmox
 * discovery item type. Because rParam is static, every instance shares it.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053F6PM277", id = "proxmox.discovery.item.confirm.to.proceed",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, since its host and id are read here. The description receives two fixed
    // version strings as its arguments.
    public ProxmoxConfirmToProceedAlarm(ProxmoxDiscoveryItem di, String typeName) {
        setL7Title("proxmox.event.di.update.confirm.to.proceed.title", di.getHost(), typeName);
        setL7Description("proxmox.event.di.update.confirm.to.proceed.text", "8.0", "9.0");
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
