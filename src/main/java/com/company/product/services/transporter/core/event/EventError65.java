/*
 * Represents the error65 notification for a transporter host. One constructor call sets the
 * localized title (host name) and the description (host name and address), then records the host
 * id. The id and the class-wide transporter type UUID are then served as the ParameterAware left
 * and right parameters. The event is declared non-transient and critical.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #65: the transporter certificate changed since it was accepted.
 */
@EventObject(
	  uuid = "DAF3256DCA185F8DAAFDAF23110EA0D8",
	  id = "error65",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError65 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// Each value comes from th, so a null argument ends construction with NullPointerException
	// before any text is set.
	public EventError65(TransporterHost th) {

		setL7Title("notification.error65.title", th.getName());

		setL7Description("notification.error65.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// The value is shared by all instances and does not depend on the host passed in.
		return rParam;
	}
}
