package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new NAS file share: its path (\\server\share or server:/export), protocol, account and the
 * transporter that reads it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateNasDiscoveryItemRequest {
    private String name;
    private String path;
    private NasDiscoveryItem.CONNECTION_TYPE connectionType;
    private String username;
    private String password;
    private String advancedMountOptions;
    private TransporterHost transporterHost;
}
