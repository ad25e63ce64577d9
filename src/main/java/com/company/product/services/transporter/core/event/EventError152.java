/*
 * Builds the critical event raised when a transporter's certificate is not valid yet. The
 * constructor sets the localized title from the transporter name, and the description from the
 * name, the host and the date the certificate becomes valid, and keeps the transporter id.
 * getLParam and getRParam expose that id and the transporter resource type.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.joda.time.DateTime;

/**
 * #152: the transporter certificate is not valid yet; the text gives the date it becomes valid.
 */
@EventObject(
	  uuid = "42B708F1185223D6F553F7CBED6BEEDE",
	  id = "error152",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventError152 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	public EventError152(TransporterHost th, DateTime date) {

		setL7Title("notification.error152.title", th.getName());

		// A null date leaves an empty string in the text. Otherwise Joda's DateTime.toString puts
		// the date in ISO 8601 form, with its time zone offset.
		setL7Description("notification.error152.text", th.getName(), th.getHost(), date == null ? "" : date.toString());

		// th must not be null, since its name, host and id are all read here.
		this.lParam = th.getId();
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		// Static, so it is the same for every instance.
		return rParam;
	}
}
