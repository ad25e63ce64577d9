/*
 * Input to detect: the host to check, an optional listener that receives progress 50 and 100, and
 * a proxy that, when set, overrides the one on the endpoint.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Is the product (a transporter) installed on the host?
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class SimpleDetectProductRequest {

    private EndpointInfo endpoint;
    private ProgressListener progressListener;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
