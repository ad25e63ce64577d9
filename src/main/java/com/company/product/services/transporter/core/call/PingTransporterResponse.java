/*
 * Carries what a transporter ping returned: identity, version, OS, key and certificate details,
 * plus an error category when the ping failed.
 */
package com.company.product.services.transporter.core.call;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter @Accessors(chain = true) @Getter @NoArgsConstructor
public class PingTransporterResponse {
    /**
     * Separates network, certificate, proxy and version or identity failures, so a caller can
     * react to each kind; OTHER covers anything left.
     */
    public enum TRANSPORTER_CONNECTION_ERROR {
        OTHER,
        HOST_UNREACHABLE,
        CONNECTION_REFUSED,
        RESPONSE_ABSENT,
        CERTIFICATE_NOT_YET_VALID,
        CERTIFICATE_EXPIRED,
        CA_CERTIFICATE_ABSENT,
        CERTIFICATE_CHAIN_FORGED,
        CERTIFICATE_FORGED,
        TRANSPORTER_PROXY_TIMEOUT,
        TRANSPORTER_PROXY_DISCONNECT,
        TRANSPORTER_PROXY_NOT_SECURE,
        TRANSPORTER_PROXY_INACCESSIBLE,
        TRANSPORTER_PROXY_FAIL_AUTHENTICATION,
        CERTIFICATE_CHANGED,
        OUT_OF_DATE,
        NO_INSTALLED_VM_AGENT,
        NEWER_VERSION,
        ID_ALREADY_EXISTED
    }

    private String uuid;
    private String fingerprint;
    private String masterPassword;
    private X509Certificate certificate;
    private String version;
    private String key;
    private String host;
    private String os;
    /**
     * No default is set, so null means no error was recorded, which is distinct from OTHER.
     */
    private TRANSPORTER_CONNECTION_ERROR error;
}
