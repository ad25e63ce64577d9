/*
 * Mutable carrier for the settings used to send a test email: SMTP host, port, encryption, sender
 * and recipient, the authentication method, and password or client/token credentials with an
 * expiry. Lombok generates getters and setters that return this for chaining.
 */
package com.company.product.services.notification.message.email.call;

import com.company.product.constants.CommonConstants;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SendTestEmailRequest
{
	private String host;
	private String username;
	private String password;
	private String from;
	private String to;
	private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
	private Integer port;
	private CommonConstants.EMAIL_AUTHENTICATION_METHOD authenticationMethod;
	private String clientId;
	private String clientSecret;
	private String tenantId;
	private String clientCertificate;
	private String accessToken;
	private String refreshToken;
	private Instant expiresAt;
}
