package com.company.product.api.plugin.plugins.vmware.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;

/**
 * The VMware plugin.
 */
public interface VmwarePlugin extends Plugin {

	/**
	 * Service of the real-time replication components (IO filter daemon, journal service) the request names.
	 */
	RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request);
}
