package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;

import org.springframework.stereotype.Service;

/**
 * Makes the ONTAP REST client of a NetApp discovery item (its address, protocol and account).
 */
@Service
public class NetAppApiService {

    public NetAppApiAccessor getNetAppApiAccessor(final NetAppDiscoveryItem di) {
        boolean https = di.getProtocolType() != NetAppDiscoveryItem.PROTOCOL_TYPE.HTTP;
        return new NetAppApiAccessor(di.getHost(), di.getPort(), https, di.getUsername(), di.getPassword());
    }
}
