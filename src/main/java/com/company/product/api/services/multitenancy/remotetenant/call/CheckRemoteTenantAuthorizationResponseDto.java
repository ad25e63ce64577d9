package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The MSP server's answer to a connection check: on success the port its tenant connections are accepted on
 * (-1: none) and, when asked for, its certificate (PEM bytes).
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "certificate")
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationResponseDto extends AbstractConnectionResponse {

    private int listeningPort = -1;
    private boolean getCertificateOK;
    private byte[] certificate;
}
