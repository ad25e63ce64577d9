/*
 * Builds the rtr38 notification for one transporter host. The host name fills the title key, and
 * the name and address fill the description key. The host id is retained for getLParam, while
 * getRParam returns the transporter type UUID shared by every instance. The event is non-transient
 * and critical, with info, error and warning severities.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Real-time replication: the IO filter daemon is newer than this server supports.
 */
@EventObject(
	  uuid = "2EBE32B547CE55FC1DF3AC1CA1B0C8C5",
	  id = "rtr38",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventRtr38 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th is dereferenced without a check, so callers must pass a non-null host.
	public EventRtr38(TransporterHost th) {

		setL7Title("notification.rtr38.title", th.getName());

		setL7Description("notification.rtr38.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// This static value does not depend on the host passed in.
		return rParam;
	}
}
