/*
 * Carries the novpn52 notification for a transporter host, filled in completely by the
 * constructor. The title takes the host name, and the description takes the name and the address.
 * The host id and the shared transporter type UUID are returned by the ParameterAware getters. The
 * event is critical and non-transient, with info, error and warning severities.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Direct connect: the transporter cannot be switched to direct connect; its version does not support it.
 */
@EventObject(
	  uuid = "572A48DAE5A25DD0884BD5DF93CA80B9",
	  id = "novpn52",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventNovpn52 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// Passing null for th ends construction with NullPointerException.
	public EventNovpn52(TransporterHost th) {

		setL7Title("notification.novpn52.title", th.getName());

		setL7Description("notification.novpn52.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// Every instance returns this same static value, whichever host it describes.
		return rParam;
	}
}
