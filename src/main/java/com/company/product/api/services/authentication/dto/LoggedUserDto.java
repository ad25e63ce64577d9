package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The signed-in user as the console sees it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LoggedUserDto {

    private Long id;
    private String login;
    private String name;
    private String email;
    private String tenantIdentifier;
    private String userType;
    private String[] permissions;
    private Boolean twoFaEnabled;
    private boolean twoFaConfigured;
    private String twoFaMethodType;
    /** the QR code (Base64 PNG) of the authenticator set-up, while it is not done */
    private String qrCode;
    private boolean canSkipTwoFaConfiguration;
    private String backupCodes;
}
