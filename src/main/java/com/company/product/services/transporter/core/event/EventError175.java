/*
 * Defines a persistent, unique, critical event raised for a transporter host. Its localized title
 * and description name the host and call it either an agent or a transporter. The left parameter
 * carries the host id, and the right parameter carries the transporter resource type, which every
 * instance shares.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #175: critical event raised for a transporter host, naming it as an agent or a transporter.
 */
@EventObject(
	  uuid = "210316306CF111EAAB120800200C9A66",
	  id = "error175",
	  isTransient = false,
	  unique = true,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError175 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// The same agent or transporter key is picked twice from isVmAgent. The title gets the host
	// name, then the type. The description gets the type, then the host address. th must not be
	// null.
	public EventError175(TransporterHost th) {

		setL7Title("notification.error175.title",
			th.getName(),
			th.isVmAgent() ? Lang.toKey("common.type.agent") : Lang.toKey("common.type.transporter"));

		setL7Description("notification.error175.text",
			th.isVmAgent() ? Lang.toKey("common.type.agent") : Lang.toKey("common.type.transporter"),
			th.getHost());

		this.lParam = th.getId();

	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	// Read once when the class loads, so every event reports the same type value.
	@Override
	public Long getRParam() {

		return rParam;
	}
}
