/*
 * Request for refreshing one AMI, carrying the inherited async request settings along with the AMI
 * itself.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one stored AMI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshAmiRequest extends AsyncSupportedRequest {

    /**
     * The stored AMI to read again from AWS.
     */
    private Ami ami;
}
