/*
 * Describes the novpn4 notification for a transporter host. The description also names the
 * product, which is looked up through the given branding resolver. The title uses the host name,
 * and the description uses the name, the address and that product name. The host id and the shared
 * transporter type UUID are exposed through ParameterAware. The event is critical and
 * non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Direct connect: the licence does not cover direct connect transporters.
 */
@EventObject(
	  uuid = "7F2DCD2121A26231D680F424BF85C401",
	  id = "novpn4",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class NoVpn4 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// Both arguments are dereferenced without checks, so neither th nor brandingResolver may be
	// null.
	public NoVpn4(TransporterHost th, BrandingResolver brandingResolver) {

		setL7Title("notification.novpn4.title", th.getName());

		// The product name is resolved when the event is constructed and becomes the third
		// description argument, after the host name and address.
		setL7Description("notification.novpn4.text", th.getName(), th.getHost(), brandingResolver.getProductName());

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
