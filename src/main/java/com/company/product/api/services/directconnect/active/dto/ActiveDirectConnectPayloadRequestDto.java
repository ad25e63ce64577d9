package com.company.product.api.services.directconnect.active.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What the installer of an active direct connect transporter is preset with: the server address and port it dials,
 * and the password it proves itself with (or the user whose password is used).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ActiveDirectConnectPayloadRequestDto {

    private String enable;
    private String ipAddress;
    private int port;
    private String activeDcAppPassword;
    private Long userId;
}
