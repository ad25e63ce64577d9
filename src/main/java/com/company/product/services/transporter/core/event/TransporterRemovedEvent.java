/*
 * Creates a transient, info-severity notification that a transporter host was removed. The
 * constructor fills a localized title with the host's name and a description with its name and
 * address. The ParameterAware getters expose the host id as the left parameter and the transporter
 * resource type UUID as the right one.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was removed.
 */
@EventObject(
	  uuid = "851E784AF545BBEC6A4F3C9EB1EC49F2",
	  id = "transporter.removed",
	  isTransient = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO
	  }
)
public class TransporterRemovedEvent extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// Dereferences th at once, so passing a null host fails here with a NullPointerException.
	public TransporterRemovedEvent(TransporterHost th) {

		setL7Title("notification.transporter.removed.title", th.getName());

		setL7Description("notification.transporter.removed.text", th.getName(), th.getHost());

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
