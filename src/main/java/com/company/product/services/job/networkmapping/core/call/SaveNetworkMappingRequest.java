package com.company.product.services.job.networkmapping.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A network mapping rule to create (no id) or update: the network that the replicas or recovered
 * VMs of the source network connect to, in production and in tests.
 */
@Data
@Accessors(chain = true)
public class SaveNetworkMappingRequest {

    private Long id;
    private CommonConstants.HvType hvType;
    private String sourceNetworkVid;
    private String targetNetworkVid;
    private NetworkMapping.NETWORK_TYPE targetNetworkType;
    private String testNetworkVid;
    private NetworkMapping.NETWORK_TYPE testNetworkType;
}
