/*
 * Records a finished transporter deployment together with the number of seconds it took. The
 * constructor fills the title from the host name and the description from the name, the address
 * and the seconds. It keeps the host id for ParameterAware and the seconds for getSecondsSpent.
 * The event is transient and allows only the info severity.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was deployed; the event carries how long it took.
 */
@EventObject(
	  uuid = "4768DC8DC8835EC7F73621A73800BBB4",
	  id = "transporter.deployed",
	  isTransient = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO
	  }
)
public class TransporterDeployedEvent extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// The same value also appears in the description text, but it is kept here so callers can read
	// it as a number.
	private final int secondsSpent;

	// th must be non-null. secondsSpent is stored without any range check.
	public TransporterDeployedEvent(TransporterHost th, int secondsSpent) {

		setL7Title("notification.transporter.deployed.title", th.getName());

		setL7Description("notification.transporter.deployed.text", th.getName(), th.getHost(), secondsSpent);

		this.lParam = th.getId();
		// The field is final, so it is assigned once here and never changes afterwards.
		this.secondsSpent = secondsSpent;
	}

	@Override
	public Long getLParam() {

		return this.lParam;
	}

	@Override
	public Long getRParam() {

		return rParam;
	}

	public int getSecondsSpent() {

		return secondsSpent;
	}
}
