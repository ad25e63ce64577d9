package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Remove the transporter's certificate file on the host, so it makes a new one when it starts.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ClearCertificateRequest {

    private EndpointInfo endpointInfo;
    private String targetFile;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
