package com.company.product.services.deploy.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The transporter a deployment reaches a machine through: its address, pre-shared key and certificate fingerprint (hex),
 * uuid, and for an active direct connect transporter the server-side port it dialled in to.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TransporterHostProxyInfoDto {

    private String proxyHost;
    private Integer proxyPort;
    private String key;
    private String fingerprint;
    private String uuid;
    private boolean activeDirectConnect;
    private Integer internalPort;

    @Override
    public String toString() {
        return "TransporterHostProxyInfoDto{" +
                "proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", uuid='" + uuid + '\'' +
                ", activeDirectConnect=" + activeDirectConnect +
                ", internalPort=" + internalPort +
                '}';
    }
}
