/*
 * Builds the error66 notification for a single transporter host. The constructor passes the host
 * name to the title key and the name plus address to the description key, then keeps the host id.
 * ParameterAware exposes that id as the left parameter, with the transporter type UUID as the
 * right. It is non-transient and critical, with info, error and warning severities.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #66: the transporter is outdated and must be updated.
 */
@EventObject(
	  uuid = "EDBAB7C2EA06ACC930467CE6E2951A98",
	  id = "error66",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError66 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// A null th fails on its first getName call with NullPointerException.
	public EventError66(TransporterHost th) {

		setL7Title("notification.error66.title", th.getName());

		setL7Description("notification.error66.text", th.getName(), th.getHost());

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
