/*
 * Builds the event raised when a discovery item's credentials are rejected; the constructor sets
 * the title and description keys and records two final parameters that the ParameterAware getters
 * return.
 */
package com.company.product.hypervisors.netapp.discovery.core.event;

import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "netapp.discovery.item.credentials.incorrect",
			 uuid = "52418BA7ADBD4A9EB48F7E3ABAEB8593",
			 supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NetAppIncorrectCredentialAlarm extends AbstractEvent implements ParameterAware {

	private final Long lParam;
	private final Long rParam;

	// No description arguments are passed, unlike the cannot-connect and version alarms, so only
	// di's id is read, and a null di throws NullPointerException at that read.
	public NetAppIncorrectCredentialAlarm(NetAppDiscoveryItem di) {
		rParam = NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeUuid();
		setL7Title("netapp.event.di.update.failed.title");
		setL7Description("netapp.event.di.update.failed.incorrect.credential");
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}
}
