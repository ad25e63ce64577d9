package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The MSP server's description of itself for a connecting standalone installation, with its certificate
 * (PEM bytes).
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "certificate")
@Accessors(chain = true)
public class GetMspInfoResponse extends AbstractConnectionResponse {

    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class MspInfo {
        private String name;
        /** the tenant the standalone installation is on the MSP server */
        private String uuid;
        /** the standalone installation's own id, as the MSP server knows it */
        private String stUuid;
        private int listeningPort = -1;
        private String contactEmail;
        private String contactPhone;
        private String website;
    }

    private MspInfo mspInfo;
    private byte[] certificate;
}
