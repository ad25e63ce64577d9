/*
 * Builds the novpn3 notification for a transporter host and a reason text. The constructor sets
 * the title from the host name and the description from the name, the address and the reason, then
 * keeps the host id. Through ParameterAware the event reports that id and the shared transporter
 * type UUID. It is critical and non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Direct connect: the transporter cannot be connected to; the text says why.
 */
@EventObject(
	  uuid = "DAABAD04166C774759E4813FE303368E",
	  id = "novpn3",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class NoVpn3 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must be non-null. reason goes into the text unchanged.
	public NoVpn3(TransporterHost th, String reason) {

		setL7Title("notification.novpn3.title", th.getName());

		// The argument order for this key is host name, host address, then reason.
		setL7Description("notification.novpn3.text", th.getName(), th.getHost(), reason);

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
