package com.company.product.api.services.msp.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The MSP console a standalone installation is linked to, as the web console shows it.
 */
@Data
@Accessors(chain = true)
public class MspInfoDto {

    private String host;
    private int port;
    private String username;
    private String contactEmail;
    private String contactPhone;
    private String website;
    /**
     * Null when no connection was ever set up.
     */
    private Boolean connected;
}
