package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new AWS account: its keys, account type (partition) and the regions it is limited to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAwsDiscoveryItemRequest {

    private String name;
    private AwsDiscoveryItem.TYPE type;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
}
