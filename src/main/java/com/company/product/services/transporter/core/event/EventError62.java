/*
 * Carries the error62 notification for one transporter host, built entirely in the constructor
 * from the host's name, address and id. The title key gets the name only, and the description key
 * gets the name and then the host. The id and the transporter type UUID are read back later
 * through the ParameterAware getters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #62: the transporter rejected the connection: its certificate is not accepted.
 */
@EventObject(
	  uuid = "865D86B885E3F7EDACB2DBC69A2A1EBB",
	  id = "error62",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError62 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	public EventError62(TransporterHost th) {

		setL7Title("notification.error62.title", th.getName());

		setL7Description("notification.error62.text", th.getName(), th.getHost());

		// The id is stored as th reports it, so a host whose id is null gives a null left
		// parameter.
		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// rParam is static and is set once when the class initializes, so every instance returns
		// the same value.
		return rParam;
	}
}
