/*
 * Builds a critical, non-transient event saying that a transporter host's VM agent cannot be used,
 * with the reason supplied by the caller. The title names the host. The description names it,
 * gives its host and adds the reason. The left parameter carries the host id and the right one
 * carries the transporter resource type.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A VM agent cannot be reached or used; the text says why.
 */
@EventObject(
	  uuid = "71CFE0BD255453BF0F16ADDEF9014BF7",
	  id = "errorPvma1",
	  isTransient = false,
	  isCritical = true,
	  supportedSeverities = {
		  PlatformEventConstants.SEVERITY.INFO,
		  PlatformEventConstants.SEVERITY.ERROR,
		  PlatformEventConstants.SEVERITY.WARNING
	  }
)
public class EventErrorPvma1 extends AbstractEvent implements ParameterAware {

	/**
	 * Transporter host id.
	 */
	private Long lParam;
	/**
	 * Transporter resource type UUID.
	 */
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// th must not be null, because its name, host and id are all read.
	public EventErrorPvma1(TransporterHost th, String reason) {

		setL7Title("notification.errorPvma1.title", th.getName());

		setL7Description("notification.errorPvma1.text", th.getName(), th.getHost(), reason);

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
