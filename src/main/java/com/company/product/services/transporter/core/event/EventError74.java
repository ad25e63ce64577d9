/*
 * Holds the error74 notification for one transporter host. The constructor fills a localized title
 * with the host name and a description with the name and address, then records the host id. That
 * id and the class-wide transporter type UUID are returned as the ParameterAware left and right
 * parameters. The event is critical and non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #74: the transporter certificate has expired.
 */
@EventObject(
	  uuid = "A2406A189722B2635E65A73FD96D1C50",
	  id = "error74",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError74 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must not be null, because its name is read on the first line.
	public EventError74(TransporterHost th) {

		setL7Title("notification.error74.title", th.getName());

		setL7Description("notification.error74.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// The same static value is returned for every instance, whichever host built it.
		return rParam;
	}
}
