/*
 * Holds one email delivery configuration and checks whether it is complete for its chosen
 * authentication method. A caller either uses the SMTP constructor, or uses the no-argument
 * constructor plus chained setters, since Lombok's chain option makes each setter return this.
 * isValid picks its required fields from authenticationMethod. Gmail and Microsoft 365 OAuth2 need
 * sender, recipient and token fields, while every other value, null included, falls to the SMTP
 * checks on host, port and encryption. hasAuth separately tells whether a user name was supplied.
 */
package com.company.product.services.notification.message.email.dto;

import com.company.product.constants.CommonConstants;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Accessors(chain = true)
public class EmailSettings {

    /**
     * Selects which group of fields isValid requires; any value other than the two OAuth2 methods
     * is validated as SMTP.
     */
    @Getter
    @Setter
    private CommonConstants.EMAIL_AUTHENTICATION_METHOD authenticationMethod;

    @Getter
    @Setter
    private String host;
    @Getter
    @Setter
    private String user;
    @Getter
    @Setter
    private String password;

    // OAuth2 fields
    @Getter
    @Setter
    private String clientId;
    @Getter
    @Setter
    private String clientSecret;
    @Getter
    @Setter
    private String accessToken;
    @Getter
    @Setter
    private String refreshToken;

    @Getter
    @Setter
    private String tenantId;

    /**
     * Only the Microsoft 365 check reads this, as an accepted alternative to clientSecret.
     */
    @Getter
    @Setter
    private String clientCertificate;

    // Additional OAuth2 token fields
    @Getter
    @Setter
    private String tokenType;
    /**
     * expiresIn and expiresAt are stored independently; nothing in this class derives one from the
     * other.
     */
    @Getter
    @Setter
    private Integer expiresIn;
    @Getter
    @Setter
    private Instant expiresAt;
    @Getter
    @Setter
    private String scope;

    // Common fields
    @Getter
    @Setter
    private String from;
    @Getter
    @Setter
    private String to;

    // SMTP Related fields
    @Getter
    @Setter
    private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
    @Getter
    @Setter
    private Integer port;
    @Getter
    @Setter
    private CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode;
    @Getter
    @Setter
    private String localHostName;

    @Getter
    @Setter
    private CommonConstants.SMTP_TLS_VERSION tlsVersion;

    public EmailSettings(final String host, final String user, final String password,
                         final String from, final String to, final Integer port,
                         final CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption,
                         final CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode, final String localHostName,
                         final CommonConstants.SMTP_TLS_VERSION tlsVersion,
                         final CommonConstants.EMAIL_AUTHENTICATION_METHOD authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
        this.host = host;
        this.user = user;
        this.password = password;
        this.from = from;
        this.to = to;
        this.connectionEncryption = connectionEncryption;
        this.localHostMode = localHostMode;
        this.localHostName = localHostName;
        this.tlsVersion = tlsVersion;
        // A null port is derived from the encryption mode: SSL_REQUIRED gives 465, and anything
        // else, null included, gives 25. A given port is unboxed and reboxed unchanged, so port is
        // never null after this constructor.
        this.port = (port == null) ? ((CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption)) ? 465 : 25) : port.intValue();
    }

    /**
     * Only the authentication method gets a default. Every other field, port included, stays null,
     * so isValid fails until host, from, to, port and connectionEncryption are set.
     */
    public EmailSettings() {
        this.authenticationMethod = CommonConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL;
    }

    /**
     * Blank means null, empty or whitespace only. For Microsoft 365, settings with tenant, client
     * ID, both tokens and only a certificate pass, while settings with neither secret nor
     * certificate fail. The SMTP branch also rejects port 0 but never checks user or password.
     */
    public boolean isValid() {
        if (authenticationMethod == CommonConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2) {
            // Gmail OAuth2 validation
            return !StringUtils.isBlank(from) && !StringUtils.isBlank(to) &&
                    !StringUtils.isBlank(clientId) && !StringUtils.isBlank(clientSecret) &&
                    !StringUtils.isBlank(accessToken) && !StringUtils.isBlank(refreshToken);
        } else if (authenticationMethod == CommonConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2) {
            // Microsoft 365 OAuth2 validation: either a client secret or a client certificate is required
            return !StringUtils.isBlank(from) && !StringUtils.isBlank(to) &&
                    !StringUtils.isBlank(tenantId) && !StringUtils.isBlank(clientId) &&
                    !StringUtils.isBlank(accessToken) && !StringUtils.isBlank(refreshToken) &&
                    ((!StringUtils.isBlank(clientSecret)) || !StringUtils.isBlank(clientCertificate));
        } else {
            // SMTP traditional validation
            return !StringUtils.isBlank(host) && !StringUtils.isBlank(from) &&
                    !StringUtils.isBlank(to) && (port != null && port != 0) &&
                    connectionEncryption != null;
        }
    }

    /**
     * Unlike isValid this uses isEmpty, so a user of only spaces still counts as authentication;
     * the password is not looked at.
     */
    public boolean hasAuth() {
        return user != null && !user.isEmpty();
    }
}
