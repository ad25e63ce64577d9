package com.company.product.api.services.notification.message.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The mail settings as the console edits them. Stored secrets come back as the placeholder
 * "$FAKE_PASSWORD$", which sent back means "keep the stored value". expiresAt is an ISO-8601
 * instant (Microsoft 365 tokens only).
 */
@Getter
@Setter
@ToString(exclude = {"password", "clientSecret", "accessToken", "refreshToken"})
@Accessors(chain = true)
public class EmailSettingsDto {

    private String host;
    private String username;
    private String password;
    private String from;
    private String to;
    private Integer port;
    private ApiConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
    private ApiConstants.EMAIL_AUTHENTICATION_METHOD authenticationMethod;
    private AUTHENTICATION_STATUS authenticationStatus;

    private boolean customAppRegistration;
    private String clientId;
    private String clientSecret;
    private String tenantId;
    private String clientCertificateVid;
    private String accessToken;
    private String refreshToken;
    private String expiresAt;

    /**
     * State of the OAuth sign-in of the stored settings.
     */
    public enum AUTHENTICATION_STATUS {
        NONE, AUTHENTICATED, INVALID_TOKEN, INVALID_CLIENT, CONNECTION_ERROR
    }
}
