/*
 * Builds the error60 notification for one transporter host. The constructor fills a localized
 * title from the host name and a description from its name and address, and keeps the host id.
 * Through ParameterAware the event reports that id as its left parameter and the transporter type
 * UUID as its right one. The annotation marks the event non-transient and critical, with info,
 * error and warning severities.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #60: the transporter cannot be reached (no response on its port).
 */
@EventObject(
	  uuid = "96BBADD7C828A366857BAB91FF49DF63",
	  id = "error60",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError60 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must be non-null, since its name, host and id are all read. A null th throws
	// NullPointerException at the first getName call, so no event is returned.
	public EventError60(TransporterHost th) {

		setL7Title("notification.error60.title", th.getName());

		setL7Description("notification.error60.text", th.getName(), th.getHost());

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
