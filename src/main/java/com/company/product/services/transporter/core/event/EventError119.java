/*
 * Builds the critical event raised when discovery of a transporter fails. The constructor sets the
 * localized title and description from the transporter and the given reason and keeps its id.
 * getLParam and getRParam then give that id and the transporter resource type through
 * ParameterAware.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #119: discovery of the transporter failed; the text says why.
 */
@EventObject(
	  uuid = "FB3650D156C4697B157FF0F48FF41A86",
	  id = "error119",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError119 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must not be null, since its name, host and id are read at once. reason goes into the
	// description text as given, after the name and host.
	public EventError119(TransporterHost th, String reason) {

		setL7Title("notification.error119.title", th.getName());

		setL7Description("notification.error119.text", th.getName(), th.getHost(), reason);

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// rParam is static, so every instance returns the same transporter type value, set once
		// when the class loads.
		return rParam;
	}
}
