package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Alarm tied to one discovery item. lParam is the item's id, and rParam is the discovery item type
 * uuid, shared by every instance.
 */
@EventObject(
    uuid = "61A1C4184FE5428483088495C674E20F",
    id = "vmware.cannot.add.viaproxyconnect",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class VmwareCannotAddViaProxyConnectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // Both di and proxyTransporter must be non-null. The title uses the cannot-add key, and the
    // description shows the proxy's host and port rather than the item's own.
    public VmwareCannotAddViaProxyConnectAlarm(VmwareDiscoveryItem di, TransporterHost proxyTransporter, I18nKey typeName) {
        setL7Title("vmware.event.di.cannot.add.title20", typeName);
        setL7Description("vmware.event.di.update.failed.text20", proxyTransporter.getHost(), proxyTransporter.getPort());
        this.lParam = di.getId();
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
