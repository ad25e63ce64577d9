/*
 * Produces the error67 notification for one transporter host. The title uses the host name, and
 * the description uses the name followed by the address. The host id is held for getLParam, while
 * getRParam returns the transporter type UUID that all instances share. The annotation declares
 * the event critical and non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * #67: the transporter is newer than this server.
 */
@EventObject(
	  uuid = "260B31BBDA48FDF7C7643D7837454002",
	  id = "error67",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError67 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th is dereferenced three times without a check, so callers must pass a non-null host.
	public EventError67(TransporterHost th) {

		setL7Title("notification.error67.title", th.getName());

		setL7Description("notification.error67.text", th.getName(), th.getHost());

		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// This value is computed once during class initialization, not per event.
		return rParam;
	}
}
