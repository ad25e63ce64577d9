/*
 * Persistent, unique event about a single transporter host, with title and description localized
 * from the host name. The lParam field holds the host id, and rParam holds the transporter
 * resource type uuid shared through a static field, so the pair identifies the host the event
 * refers to.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "516E19C8668511EE8C990242AC120002", id = "error240", isTransient = false, unique = true, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError240 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    
    // The host must be non-null, because its name and id are read directly.
    public EventError240(TransporterHost th) {
        super();
        setL7Title("notification.error240.title", th.getName());
        setL7Description("notification.error240.text", th.getName());
        this.lParam = th.getId();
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
