/*
 * Represents the rtr35 notification for a transporter host plus a reason text. The title uses the
 * host name. The description uses the name, the address and the reason, in that order. The host id
 * is kept for getLParam, next to the shared transporter type UUID from getRParam. The event is
 * non-transient and critical.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Real-time replication: discovery of the IO filter daemon failed; the text says why.
 */
@EventObject(
	  uuid = "0D5A72C4EDB20AE5F9CE8039AB958DEF",
	  id = "rtr35",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventRtr35 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must be non-null. reason is not examined here.
	public EventRtr35(TransporterHost th, String reason) {

		setL7Title("notification.rtr35.title", th.getName());

		// reason is passed as given, as the third description argument after the host name and
		// address.
		setL7Description("notification.rtr35.text", th.getName(), th.getHost(), reason);

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		return rParam;
	}
}
