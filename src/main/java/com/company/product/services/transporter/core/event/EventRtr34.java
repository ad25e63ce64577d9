/*
 * Builds the rtr34 notification for one transporter host. The constructor fills a localized title
 * from the host name and a description from the name and address, and keeps the host id. The
 * ParameterAware getters return that id as the left parameter and the transporter type UUID as the
 * right. The annotation marks the event critical and non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Real-time replication: the IO filter daemon cannot be reached.
 */
@EventObject(
	  uuid = "259FD03C5087DD74592E8060A6A20123",
	  id = "rtr34",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventRtr34 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must be non-null, since its name, host and id are all dereferenced.
	public EventRtr34(TransporterHost th) {

		setL7Title("notification.rtr34.title", th.getName());

		setL7Description("notification.rtr34.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// The static value is set once at class initialization and is the same for all instances.
		return rParam;
	}
}
