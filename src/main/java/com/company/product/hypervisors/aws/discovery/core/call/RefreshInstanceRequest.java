/*
 * Request for refreshing one EC2 instance, carrying the inherited async request settings along
 * with the instance itself.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one stored EC2 instance.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshInstanceRequest extends AsyncSupportedRequest {

    /**
     * The stored instance to read again from AWS.
     */
    private Ec2Instance ec2Instance;
}
