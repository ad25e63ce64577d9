package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Look for the transporter's id-and-key file on the host and, unless detectOnly, write a new one when it is missing
 * (or always, with injectOnly).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class DetectOrInjectKeyRequest {

    private EndpointInfo endpointInfo;
    private String targetFile;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private boolean detectOnly;
    private boolean injectOnly;
}
