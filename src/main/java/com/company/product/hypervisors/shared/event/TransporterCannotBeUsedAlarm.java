package com.company.product.hypervisors.shared.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter (typically a VM agent) is set for a discovery item or job but cannot be used for
 * it; the text says why. lParam is the transporter id, rParam the transporter type uuid.
 */
@EventObject(uuid = "0E7B3C5A9D214F6B8C1A2D3E4F5A6B7C", id = "transporter.cannot.be.used", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TransporterCannotBeUsedAlarm extends AbstractEvent implements ParameterAware {

    private static final Long R_PARAM = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    private final Long lParam;

    public TransporterCannotBeUsedAlarm(TransporterHost transporter, String reason) {
        setL7Title("universal.event.transporter.cannot.be.used.title", transporter.getName());
        setL7Description("universal.event.transporter.cannot.be.used.text", transporter.getName(), transporter.getHost(), reason);
        this.lParam = transporter.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
