/*
 * Defines a persistent, critical event for a transporter host. Its title names the host, and its
 * description adds a link to more information. The left parameter carries the host id, and the
 * right parameter carries the transporter resource type, which all instances share.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #339: critical event raised for a {@link TransporterHost}, with a link for more information.
 */
@EventObject(
	  uuid = "C4F1A9E2D3B847569A1E0F9C8B7D6E54",
	  id = "error339",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError339 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// The link goes into the description as given, with no check. th must not be null.
	public EventError339(TransporterHost th, String transporterLogLink) {

		setL7Title("notification.error339.title", th.getName());

		setL7Description("notification.error339.text", th.getName(), transporterLogLink);

		this.lParam = th.getId();

	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	// This value comes from a static field set when the class loads, so it is the same for every
	// event.
	@Override
	public Long getRParam() {

		return rParam;
	}
}
