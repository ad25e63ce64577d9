package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Takes an AMI a replication (or failback) made into the inventory of the account: the AMI by its id in the region, recorded as the replica with this uuid.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountAmiRequest {

    private AwsDiscoveryItem di;
    private String regionUuid;
    private String amiId;
    private String replicaUuid;
}
