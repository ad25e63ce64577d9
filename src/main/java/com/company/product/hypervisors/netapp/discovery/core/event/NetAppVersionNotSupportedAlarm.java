/*
 * Builds the event raised when a discovery item's system runs a version that is not supported; the
 * constructor sets the title and description keys and two final parameters exposed through
 * ParameterAware.
 */
package com.company.product.hypervisors.netapp.discovery.core.event;

import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "netapp.discovery.item.version.not.supported",
			 uuid = "8E1620CEDD4141BE99FCDA516DD422C5",
			 supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NetAppVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

	private final Long lParam;
	private final Long rParam;

	// di must be non-null because its id is read for lParam.
	public NetAppVersionNotSupportedAlarm(NetAppDiscoveryItem di, Object typeName) {
		rParam = NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeUuid();
		setL7Title("netapp.event.di.update.failed.title");
		// Only typeName is passed as a description argument, unlike the cannot-connect alarm,
		// which passes the host first.
		setL7Description("netapp.event.di.update.failed.not.supported.version", new Object[] {typeName});
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}
}
