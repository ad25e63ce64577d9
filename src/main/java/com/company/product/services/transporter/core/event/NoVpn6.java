/*
 * Carries the novpn6 notification for a transporter host with a reason text. The title takes the
 * host name. The description takes the name, the address and the reason. The host id is stored for
 * getLParam, and getRParam returns the transporter type UUID common to all instances. The
 * annotation marks the event critical and non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Direct connect: the active transporter disconnected; the text says where it was.
 */
@EventObject(
	  uuid = "1118019E540E6EEF5870150ADD5F8142",
	  id = "novpn6",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class NoVpn6 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must be non-null. reason is passed on as given.
	public NoVpn6(TransporterHost th, String reason) {

		setL7Title("notification.novpn6.title", th.getName());

		// The reason is the third description argument, after the host name and address.
		setL7Description("notification.novpn6.text", th.getName(), th.getHost(), reason);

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
