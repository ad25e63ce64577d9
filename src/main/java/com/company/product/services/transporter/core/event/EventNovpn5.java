/*
 * Represents the novpn5 notification for one transporter host. The constructor sets a localized
 * title from the host name and a description from the name and address, then keeps the host id.
 * Through ParameterAware the event reports that id as the left parameter and the transporter type
 * UUID as the right one. It is non-transient and critical.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Direct connect: the transporter version does not support direct connect.
 */
@EventObject(
	  uuid = "6D8F1CA56B0331E8D33781F45705AC4E",
	  id = "novpn5",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventNovpn5 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// A null th throws NullPointerException at the first getName call, before any field is set.
	public EventNovpn5(TransporterHost th) {

		setL7Title("notification.novpn5.title", th.getName());

		setL7Description("notification.novpn5.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// rParam is static, so this value is shared by all instances and fixed when the class
		// loads.
		return rParam;
	}
}
