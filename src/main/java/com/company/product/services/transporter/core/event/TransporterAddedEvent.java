/*
 * Records that a transporter host was added. The constructor fills a localized title from the host
 * name and a description from the name and address, and keeps the host id. ParameterAware returns
 * that id and the shared transporter type UUID. Unlike the error events, the annotation makes it
 * transient and allows only the info severity.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was added.
 */
@EventObject(
	  uuid = "AF9B8AFF507E180412B79BCBBA446669",
	  id = "transporter.added",
	  isTransient = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO
	  }
)
public class TransporterAddedEvent extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// A null th throws NullPointerException at the first getName call.
	public TransporterAddedEvent(TransporterHost th) {

		setL7Title("notification.transporter.added.title", th.getName());

		setL7Description("notification.transporter.added.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// This static value is shared by every instance.
		return rParam;
	}
}
