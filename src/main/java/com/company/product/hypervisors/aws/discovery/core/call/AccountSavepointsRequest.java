package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Records the recovery points of a replica AMI: the savepoints of the replica with this uuid are attached to the AMI, which keeps the instance type of its source.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountSavepointsRequest {

    private AwsDiscoveryItem di;
    private String regionId;
    private Ami ami;
    private String replicaUuid;
    private String instanceType;
}
