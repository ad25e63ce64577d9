/*
 * Builds the error88 notification for a transporter host and a date. The title uses the host name.
 * The description uses the name, the address and the date as text. The host id becomes the
 * ParameterAware left parameter, beside the shared transporter type UUID. The event is declared
 * critical and non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.joda.time.DateTime;

/**
 * #88: the transporter certificate expires soon; the text gives the date.
 */
@EventObject(
	  uuid = "8FE2CD1DFA34DC5E057518586A8B6245",
	  id = "error88",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError88 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must be non-null, but date may be null.
	public EventError88(TransporterHost th, DateTime date) {

		setL7Title("notification.error88.title", th.getName());

		// A null date becomes an empty string, so the description still gets four arguments.
		// Otherwise Joda's DateTime.toString gives the ISO 8601 form including the zone offset.
		setL7Description("notification.error88.text", th.getName(), th.getHost(), date == null ? "" : date.toString());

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
