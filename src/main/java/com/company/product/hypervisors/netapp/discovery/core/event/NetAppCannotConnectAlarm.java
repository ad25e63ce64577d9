/*
 * Builds the event raised when a discovery item's server cannot be reached. The constructor sets
 * the title and description keys and two parameters, and the getters expose those parameters as
 * ParameterAware. Both parameters are final and fixed at construction.
 */
package com.company.product.hypervisors.netapp.discovery.core.event;

import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "netapp.discovery.item.server.cannot.connect",
			 uuid = "81096F701AEC4BD1A2949E6EE71011CA",
			 supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NetAppCannotConnectAlarm extends AbstractEvent implements ParameterAware {

	private final Long lParam;
	private final Long rParam;

	// Needs a non-null di, since its host and id are read; typeName is passed through untouched as
	// the second description argument, after the host.
	public NetAppCannotConnectAlarm(NetAppDiscoveryItem di, Object typeName) {
		rParam = NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeUuid();
		setL7Title("netapp.event.di.update.failed.title");
		setL7Description("netapp.event.di.update.failed.server.cannot.connect", new Object[] {di.getHost(), typeName});
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}
}
