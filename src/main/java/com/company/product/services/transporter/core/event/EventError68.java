/*
 * Describes the error68 notification for a transporter host. Everything is set in the constructor:
 * a localized title from the host name, a description from the name and address, and the host id.
 * The ParameterAware getters return that id and the shared transporter type UUID. The event is
 * non-transient and critical.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #68: the transporter could not be updated.
 */
@EventObject(
	  uuid = "ECB0200B40D1C72B7ECEFB15E9A3D61F",
	  id = "error68",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError68 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// Passing null for th throws NullPointerException before the title is set.
	public EventError68(TransporterHost th) {

		setL7Title("notification.error68.title", th.getName());

		setL7Description("notification.error68.text", th.getName(), th.getHost());

		// The id is assigned last, after both texts are set, and may be null if th has none.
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
