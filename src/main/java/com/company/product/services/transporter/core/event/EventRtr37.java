/*
 * Produces the rtr37 notification for a single transporter host. One constructor call sets the
 * localized title (host name) and the description (host name and address), then records the host
 * id. That id and the class-wide transporter type UUID become the ParameterAware left and right
 * parameters. The annotation declares the event critical and non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Real-time replication: the IO filter daemon is outdated.
 */
@EventObject(
	  uuid = "DCFDB1AD40457975D6A5632E9B013A92",
	  id = "rtr37",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventRtr37 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// A null th throws NullPointerException at the first getName call.
	public EventRtr37(TransporterHost th) {

		setL7Title("notification.rtr37.title", th.getName());

		setL7Description("notification.rtr37.text", th.getName(), th.getHost());

		// The id is assigned only after both texts are set.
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
