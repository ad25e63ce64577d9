package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of an AWS account. A null secret key keeps the stored one; the type changes only while the creation is pending.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateAwsDiscoveryItemRequest extends CreateAwsDiscoveryItemRequest {

    private AwsDiscoveryItem discoveryItem;
}
