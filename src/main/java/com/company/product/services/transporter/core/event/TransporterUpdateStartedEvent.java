/*
 * Creates a transient, info-severity notification that an update of a transporter host began. It
 * is built the same way as the removal event: a localized title keyed with the host name, a
 * description with name and address, the host id as the left parameter and the shared transporter
 * type UUID as the right parameter.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The update of a transporter started.
 */
@EventObject(
	  uuid = "4F8805DEB4DD2D9BF596C0AE1DC3F0FC",
	  id = "transporter.update.started",
	  isTransient = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO
	  }
)
public class TransporterUpdateStartedEvent extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	public TransporterUpdateStartedEvent(TransporterHost th) {

		setL7Title("notification.transporter.update.started.title", th.getName());

		setL7Description("notification.transporter.update.started.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// Every instance returns the same value, because the field is static and set once when the
		// class initializes. It identifies the resource type, not a particular host.
		return rParam;
	}
}
