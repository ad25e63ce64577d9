/*
 * Builds the critical event raised when a transporter reports that it has no pre-shared key. The
 * constructor sets the localized title and description from the transporter's name and host and
 * keeps its id. getLParam and getRParam then give that id and the transporter resource type
 * through ParameterAware.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #338: the transporter reports that it has no pre-shared key.
 */
@EventObject(
	  uuid = "CDF37DE1BEBB12ADB2AE44516EEF6096",
	  id = "error338",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError338 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// Takes no reason or date, so the description holds only the name and host. th must not be
	// null.
	public EventError338(TransporterHost th) {

		setL7Title("notification.error338.title", th.getName());

		setL7Description("notification.error338.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// Static, so every instance returns the same transporter type value.
		return rParam;
	}
}
