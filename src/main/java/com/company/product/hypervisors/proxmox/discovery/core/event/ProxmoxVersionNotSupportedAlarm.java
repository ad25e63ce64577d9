/*
 * Defines a persistent event whose id marks it as a version-not-supported alarm for a Proxmox
 * discovery item, with only the type name in its title. lParam holds the item's id, and rParam
 * holds the Proxmox discovery item type uuid. Because rParam is static, every instance shares it.
 */
package com.company.product.hypervisors.proxmox.discovery.core.event;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B7454EPM000", id = "proxmox.discovery.item.version.not.supported",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProxmoxVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {


    private Long lParam;
    private static Long rParam = ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid();

    // Reads the id from di, so di must not be null. The description receives the same two fixed
    // version strings as the confirm-to-proceed alarm.
    public ProxmoxVersionNotSupportedAlarm(ProxmoxDiscoveryItem di, String typeName) {
        setL7Title("proxmox.event.di.update.failed.title", typeName);
        setL7Description("proxmox.event.di.update.failed.text5", "8.0", "9.0");
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
