/*
 * Serves the email-notification settings API: it sends test emails and reads, saves and resets the
 * SMTP or OAuth2 mail configuration. All configuration lives as string key/value pairs in
 * SettingsService. Each write builds a flat list that alternates key and value and passes it to
 * setValues. The authentication method on the incoming dto picks the traditional SMTP, Gmail
 * OAuth2 or Microsoft 365 OAuth2 branch on writes and test sends, and the stored method picks the
 * branch on reads. Reads return "$FAKE_PASSWORD$" instead of a stored password or client secret,
 * and writes and test sends turn that placeholder back into the stored value. Reading OAuth
 * settings also validates the stored access token and may refresh it and persist the result, so
 * getEmailSettings can write settings.
 */
package com.company.product.services.notification.message.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.notification.message.MessageNotificationManagement;
import com.company.product.api.services.notification.message.MessageNotificationManagementException;
import com.company.product.api.services.notification.message.dto.EmailSettingsDto;
import com.company.product.api.services.notification.message.dto.GetEmailSettingsResponse;
import com.company.product.api.services.notification.message.dto.SendTestEmailReply;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.core.call.ResetNotificationsReportsTenantsSettingRequest;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendTestEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailResponse;
import com.company.product.services.notification.message.report.NotificationReportService;
import com.company.product.services.oauth.core.dto.GoogleTokenRefreshRequest;
import com.company.product.services.oauth.core.dto.GoogleTokenResponse;
import com.company.product.services.oauth.core.dto.Microsoft365TokenRefreshRequest;
import com.company.product.services.oauth.core.dto.Microsoft365TokenResponse;
import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.oauth.core.google.GoogleOAuthService;
import com.company.product.services.oauth.core.microsoft.Microsoft365OAuthService;
import com.company.product.services.oauth.core.microsoft.Microsoft365OAuthServiceException;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MessageNotificationManagement.class)
public class MessageNotificationFacade implements MessageNotificationManagement {

    /**
     * Used for the info messages after a save and for the error logged when a Microsoft 365 token
     * refresh fails.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private EmailService emailService;

    @Autowired
    private NotificationReportService notificationReportService;

    /**
     * The only store the facade reads and writes. Results of getValues are read by position, so
     * each index must match the order of the keys passed in.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Used only to count users with two-factor authentication in canResetEmailSettings.
     */
    @Autowired
    private UsersService usersService;

    /**
     * Validates and refreshes Gmail access tokens when settings are read.
     */
    @Autowired
    private GoogleOAuthService googleOAuthService;

    /**
     * Validates and refreshes Microsoft 365 access tokens when settings are read.
     */
    @Autowired
    private Microsoft365OAuthService microsoft365OAuthService;

    /**
     * Builds a one-off SendTestEmailRequest from the dto without saving anything. Settings are
     * read only to replace the "$FAKE_PASSWORD$" placeholder with stored secrets.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_TEST_EMAIL_CONFIGURATION")
    public SendTestEmailReply sendTestEmail(EmailSettingsDto dto) throws MessageNotificationManagementException {
        try {

            // From, To and the authentication method (converted from the API enum to the common
            // enum) are set for every branch. The branches below then add the host, port and
            // credentials.
            SendTestEmailRequest request = new SendTestEmailRequest().setFrom(dto.getFrom()).setTo(dto.getTo())
                    .setAuthenticationMethod(DtoHelperService.convertTo(CommonConstants.EMAIL_AUTHENTICATION_METHOD.class, dto.getAuthenticationMethod()));

            // Enum identity comparison, so a null authentication method falls through to the
            // traditional SMTP branch.
            if (ApiConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2 == dto.getAuthenticationMethod()) {
                // The stored client secret is read whenever the placeholder arrives, even when
                // custom registration is off and the built-in secret is used instead.
                String clientSecret = "$FAKE_PASSWORD$".equals(dto.getClientSecret()) ?
                        settingsService.getValue("system.email.oauth.client.secret") : dto.getClientSecret();

                // Only a custom app registration uses the dto's client id and secret. Otherwise
                // the built-in constants are sent and the dto values are ignored.
                request.setClientId(dto.isCustomAppRegistration() ? dto.getClientId() : ApiConstants.OAUTH_GOOGLE_CLIENT_ID)
                        .setClientSecret(dto.isCustomAppRegistration() ? clientSecret : ApiConstants.OAUTH_GOOGLE_CLIENT_SECRET)
                        .setAccessToken(dto.getAccessToken()).setRefreshToken(dto.getRefreshToken());

                // Host and port are fixed constants for this provider, so any host or port in the
                // dto is not used.
                request.setHost(ApiConstants.SMTP_SERVER_GOOGLE_OAUTH2).setPort(ApiConstants.SMTP_PORT_GOOGLE_OAUTH2);
            } else if (ApiConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2 == dto.getAuthenticationMethod()) {
                // Same placeholder rule as the Gmail branch: "$FAKE_PASSWORD$" means use the
                // stored client secret.
                String clientSecret = "$FAKE_PASSWORD$".equals(dto.getClientSecret()) ?
                        settingsService.getValue("system.email.oauth.client.secret") : dto.getClientSecret();

                // The tenant id follows the custom-registration switch like the client id. The
                // certificate vid is passed as given in both cases. expiresAt must be an ISO-8601
                // instant for Instant.parse; a malformed value throws, and the catch below wraps
                // it.
                request.setClientId(dto.isCustomAppRegistration() ? dto.getClientId() : ApiConstants.OAUTH_MICROSOFT365_CLIENT_ID)
                        .setClientSecret(dto.isCustomAppRegistration() ? clientSecret : ApiConstants.OAUTH_MICROSOFT365_CLIENT_SECRET)
                        .setTenantId(dto.isCustomAppRegistration() ? dto.getTenantId() : ApiConstants.OAUTH_MICROSOFT365_TENANT_ID)
                        .setClientCertificate(dto.getClientCertificateVid())
                        .setAccessToken(dto.getAccessToken()).setRefreshToken(dto.getRefreshToken()).setExpiresAt(dto.getExpiresAt() == null ? null : Instant.parse(dto.getExpiresAt()));

                // As with Gmail, the provider's SMTP endpoint comes from constants rather than the
                // dto.
                request.setHost(ApiConstants.SMTP_SERVER_MICROSOFT365_OAUTH2).setPort(ApiConstants.SMTP_PORT_MICROSOFT365_OAUTH2);
            } else {

                // "$FAKE_PASSWORD$" stands in for a password already stored on the server,
                // so the stored value is used instead of the placeholder, but only for the stored host
                String password = dto.getPassword();
                // Example: the stored host is "MAIL-A" and the dto host is "mail-a", so they match
                // ignoring case and the stored password is sent. A dto host of "mail-b" sends a
                // null password instead.
                if ("$FAKE_PASSWORD$".equals(password)) {
                    // Index 0 is the host and index 1 the password, matching the key order.
                    List<String> storedValues = settingsService.getValues("system.email.host", "system.email.pass");
                    String storedHost = storedValues.get(0);
                    password = storedHost != null && storedHost.equalsIgnoreCase(dto.getHost()) ? storedValues.get(1) : null;
                }

                // Unlike the OAuth branches, the port and connection encryption come from the dto
                // here.
                request.setHost(dto.getHost()).setUsername(dto.getUsername()).setPassword(password)
                        .setPort(dto.getPort())
                        .setConnectionEncryption(DtoHelperService.convertTo(CommonConstants.SMTP_CONNECTION_ENCRYPTION.class, dto.getConnectionEncryption()));
            }

            // The response's error text is converted to the REASON enum for the client; success is
            // passed through unchanged.
            SendTestEmailResponse response = this.emailService.sendTestEmail(request);
            return new SendTestEmailReply(response.isSuccess(), DtoHelperService.convertTo(SendTestEmailReply.REASON.class, response.getErrorText()));
        } catch (Throwable t) {
            // Every Throwable, including a NullPointerException from a null dto, reaches the
            // caller as MessageNotificationManagementException.
            throw new MessageNotificationManagementException(t);
        }
    }

    /**
     * Returns the stored settings together with emailService.isConfigured(). For the OAuth
     * methods, building the dto may refresh and persist tokens.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_EMAIL_SETTINGS")
    public GetEmailSettingsResponse getEmailSettings() throws MessageNotificationManagementException {
        try {
            // For OAuth methods this can call the provider and write new tokens before returning.
            EmailSettingsDto emailSettingsDto = toDto();
            return new GetEmailSettingsResponse(emailSettingsDto, emailService.isConfigured());
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void setEmailSettings(EmailSettingsDto dto) throws MessageNotificationManagementException {
        // Checked before the try block, so a null dto fails validation directly rather than being
        // wrapped.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        try {
            // Any method other than the two OAuth values, including null, is saved as traditional
            // SMTP.
            if (ApiConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2 == dto.getAuthenticationMethod()) {
                setGmailOAuth2Settings(dto);
            } else if (ApiConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2 == dto.getAuthenticationMethod()) {
                setMicrosoft365OAuth2Settings(dto);
            } else {
                setTraditionalSMTPSettings(dto);
            }

            // Logged after whichever saver ran. The OAuth savers also log their own
            // provider-specific message first.
            alerter.l7info("email.settings.saved", dto.getAuthenticationMethod());
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    /**
     * Saves traditional SMTP settings. It writes the host, credentials and addresses and sets the
     * stored method to SMTP_TRADITIONAL whatever method the dto carried. It does not touch the
     * OAuth keys.
     */
    private void setTraditionalSMTPSettings(EmailSettingsDto dto) throws Exception {
        // "$FAKE_PASSWORD$" stands in for a password already stored on the server,
        // so the stored value is kept instead of the placeholder
        String password = "$FAKE_PASSWORD$".equals(dto.getPassword()) ?
                settingsService.getValue("system.email.pass") : dto.getPassword();

        // Eight key/value pairs in alternating order. getPort() and getConnectionEncryption() are
        // dereferenced, so a null port or encryption throws a NullPointerException, which
        // setEmailSettings wraps.
        List<String> valuesToSave = CollectionUtils.arl(
                "system.email.host", dto.getHost(),
                "system.email.user", dto.getUsername(),
                "system.email.pass", password,
                "system.email.from", dto.getFrom(),
                "system.email.to", dto.getTo(),
                "system.email.port", dto.getPort().toString(),
                "system.email.ssl", dto.getConnectionEncryption().toString(),
                "system.email.auth.method", ApiConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL.toString());

        // The alternating list becomes the varargs array that setValues takes, so keys and values
        // must stay paired.
        settingsService.setValues(valuesToSave.toArray(new String[0]));
    }

    /**
     * Saves Gmail OAuth2 settings with the fixed host and port and nulls the traditional user and
     * password. Tokens are written only when the dto supplies them.
     */
    private void setGmailOAuth2Settings(EmailSettingsDto dto) throws Exception {
        // A placeholder keeps the stored secret; it is stored only when custom registration is on,
        // since otherwise the built-in secret is written.
        String clientSecret = "$FAKE_PASSWORD$".equals(dto.getClientSecret()) ?
                settingsService.getValue("system.email.oauth.client.secret") : dto.getClientSecret();

        // Wrapped in an ArrayList because Arrays.asList is fixed-size and token pairs may be
        // appended below. app.registered.default stores the custom-registration flag as "true" or
        // "false".
        List<String> values = new ArrayList<>(Arrays.asList(
                "system.email.from", dto.getFrom(),
                "system.email.to", dto.getTo(),
                "system.email.host", ApiConstants.SMTP_SERVER_GOOGLE_OAUTH2,
                "system.email.port", String.valueOf(ApiConstants.SMTP_PORT_GOOGLE_OAUTH2),
                "system.email.ssl", dto.getConnectionEncryption().toString(),
                "system.email.oauth.app.registered.default", String.valueOf(dto.isCustomAppRegistration()),
                "system.email.oauth.client.id", dto.isCustomAppRegistration() ? dto.getClientId() : ApiConstants.OAUTH_GOOGLE_CLIENT_ID,
                "system.email.oauth.client.secret", dto.isCustomAppRegistration() ? clientSecret : ApiConstants.OAUTH_GOOGLE_CLIENT_SECRET,
                "system.email.auth.method", ApiConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2.toString(),
                // Clear traditional SMTP credentials
                "system.email.user", null,
                "system.email.pass", null
        ));

        // A null or empty access token leaves the stored one unchanged rather than clearing it;
        // the same applies to the refresh token.
        if (dto.getAccessToken() != null && !dto.getAccessToken().isEmpty()) {
            values.add("system.email.oauth.access.token");
            values.add(dto.getAccessToken());
        }
        if (dto.getRefreshToken() != null && !dto.getRefreshToken().isEmpty()) {
            values.add("system.email.oauth.refresh.token");
            values.add(dto.getRefreshToken());
        }

        // A single setValues call carries all pairs, including the token pairs appended above.
        settingsService.setValues(values.toArray(new String[0]));
        alerter.l7info("email.settings.oauth.gmail.saved");
    }

    /**
     * Saves Microsoft 365 OAuth2 settings. Unlike Gmail, the client secret and the certificate are
     * always written, possibly as null, and the token expiry is stored when present.
     */
    private void setMicrosoft365OAuth2Settings(EmailSettingsDto dto) throws Exception {
        // The placeholder is resolved to the stored secret before the secret key is added below.
        String clientSecret = "$FAKE_PASSWORD$".equals(dto.getClientSecret()) ?
                settingsService.getValue("system.email.oauth.client.secret") : dto.getClientSecret();

        // Without custom app registration, the built-in client id, tenant id and secret are stored.
        List<String> values = new ArrayList<>(Arrays.asList(
                "system.email.from", dto.getFrom(),
                "system.email.to", dto.getTo(),
                "system.email.host", ApiConstants.SMTP_SERVER_MICROSOFT365_OAUTH2,
                "system.email.port", String.valueOf(ApiConstants.SMTP_PORT_MICROSOFT365_OAUTH2),
                "system.email.ssl", dto.getConnectionEncryption().toString(),
                "system.email.oauth.app.registered.default", String.valueOf(dto.isCustomAppRegistration()),
                "system.email.oauth.client.id", dto.isCustomAppRegistration() ? dto.getClientId() : ApiConstants.OAUTH_MICROSOFT365_CLIENT_ID,
                "system.email.oauth.tenant.id", dto.isCustomAppRegistration() ? dto.getTenantId() : ApiConstants.OAUTH_MICROSOFT365_TENANT_ID,
                "system.email.auth.method", ApiConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2.toString(),
                // Clear traditional SMTP credentials
                "system.email.user", null,
                "system.email.pass", null
        ));

        // Add client secret if provided, otherwise set to null (the built-in secret without custom app registration)
        if (dto.getClientSecret() != null && !dto.getClientSecret().isEmpty()) {
            // Example: with custom registration on and "$FAKE_PASSWORD$" sent, the stored secret
            // is kept. With custom registration off, the built-in secret is written whatever was
            // sent.
            values.add("system.email.oauth.client.secret");
            values.add(dto.isCustomAppRegistration() ? clientSecret : ApiConstants.OAUTH_MICROSOFT365_CLIENT_SECRET);
        } else {
            // An empty or missing secret with custom registration on stores null, which leaves the
            // certificate as the only custom credential.
            values.add("system.email.oauth.client.secret");
            values.add(dto.isCustomAppRegistration() ? null : ApiConstants.OAUTH_MICROSOFT365_CLIENT_SECRET);
        }

        // Add certificate vid if provided, otherwise set to null
        if (dto.getClientCertificateVid() != null && !dto.getClientCertificateVid().isEmpty()) {
            // The certificate vid is stored as given. An empty or null vid writes null, clearing
            // any earlier certificate.
            values.add("system.email.oauth.client.certificate");
            values.add(dto.getClientCertificateVid());
        } else {
            values.add("system.email.oauth.client.certificate");
            values.add(null);
        }

        // Tokens follow the Gmail rule: only non-empty values overwrite the stored ones.
        if (dto.getAccessToken() != null && !dto.getAccessToken().isEmpty()) {
            values.add("system.email.oauth.access.token");
            values.add(dto.getAccessToken());
        }
        if (dto.getRefreshToken() != null && !dto.getRefreshToken().isEmpty()) {
            values.add("system.email.oauth.refresh.token");
            values.add(dto.getRefreshToken());
        }
        // expiresAt is stored as the raw string with no parsing, whereas sendTestEmail parses it
        // with Instant.parse. Only null skips the key; an empty string is still written.
        if(dto.getExpiresAt() != null) {
            values.add("system.email.oauth.access.token.expires.at");
            values.add(dto.getExpiresAt());
        }

        // All pairs are written in one setValues call, then the provider-specific save message is
        // logged.
        settingsService.setValues(values.toArray(new String[0]));
        alerter.l7info("email.settings.oauth.microsoft365.saved");
    }

    /**
     * Returns the reason a reset is not allowed, or null when it is. The not-configured check runs
     * first, so an unconfigured server with 2FA users reports NOT_CONFIGURED.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON canResetEmailSettings() throws MessageNotificationManagementException {
        try {
            // Checked before counting users, so the user count runs only when email is configured.
            if (!emailService.isConfigured()) {
                return ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON.NOT_CONFIGURED;
            } else if (usersService.countTwoFaEnabled() > 0) {
                return ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON.TWO_FA_ENABLED;
            } else {
                return null;
            }
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    /**
     * Writes null to fifteen email keys, covering the SMTP fields, the authentication method, the
     * OAuth credentials, the tokens and the expiry. It then resets notification-report settings.
     * It does not call canResetEmailSettings itself.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void resetEmailSettings() throws MessageNotificationManagementException {
        try {
            List<String> valuesToSave = CollectionUtils.arl(
                    "system.email.host", null,
                    "system.email.user", null,
                    "system.email.pass", null,
                    "system.email.from", null,
                    "system.email.to", null,
                    "system.email.port", null,
                    "system.email.ssl", null,
                    "system.email.auth.method", null,
                    "system.email.oauth.client.id", null,
                    "system.email.oauth.client.secret", null,
                    "system.email.oauth.access.token", null,
                    "system.email.oauth.refresh.token", null,
                    "system.email.oauth.tenant.id", null,
                    "system.email.oauth.client.certificate", null,
                    "system.email.oauth.access.token.expires.at", null);

            // All nulls are written in one setValues call before the report settings are reset, so
            // a failure in the report reset leaves the email keys already cleared.
            settingsService.setValues(valuesToSave.toArray(new String[0]));

            // In multitenancy mode the report reset covers all tenants through a request flagged
            // async; otherwise only the current report settings are reset.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                ResetNotificationsReportsTenantsSettingRequest request = new ResetNotificationsReportsTenantsSettingRequest();
                // The async flag is set on the request before it is handed to the report service.
                request.setAsync(true);
                notificationReportService.resetNotificationReportsSettingsAllTenants(request);
            } else {
                notificationReportService.resetNotificationReportsSettings();
            }

        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    /**
     * Resets only notification-report settings and leaves the email keys untouched. Tenants are
     * not excluded here, unlike the settings methods above.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void resetNotificationReportSettings() throws MessageNotificationManagementException {
        try {
            notificationReportService.resetNotificationReportsSettings();
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    /**
     * Unlike the other methods, this has no try/catch, so any exception from emailService is not
     * wrapped.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_CHECK_EMAIL_CONFIGURATION")
    public boolean isConfigured() {
        return emailService.isConfigured();
    }

    /**
     * Reads the eight base keys by position and builds the dto. Stored secrets are masked, and
     * missing encryption or method values get defaults. The provider-specific helpers then fill
     * the OAuth fields and the authentication status.
     */
    private EmailSettingsDto toDto() throws SettingServiceException {
        List<String> emailConfigurationValues = this.settingsService.getValues(
                "system.email.host", "system.email.user",
                "system.email.pass", "system.email.from",
                "system.email.to", "system.email.port",
                "system.email.ssl", "system.email.auth.method");

        // The password is masked as the placeholder when non-empty and null otherwise.
        // Integer.valueOf throws on a non-numeric port, and valueOf throws on an unknown
        // encryption or method name. A missing encryption becomes NONE and a missing method
        // becomes SMTP_TRADITIONAL. The status starts as NONE and only the OAuth helpers change
        // it.
        EmailSettingsDto emailSettingsDto = new EmailSettingsDto()
                .setHost(emailConfigurationValues.get(0))
                .setUsername(emailConfigurationValues.get(1))
                .setPassword(StringUtils.isEmpty(emailConfigurationValues.get(2)) ? null : "$FAKE_PASSWORD$")
                .setFrom(emailConfigurationValues.get(3))
                .setTo(emailConfigurationValues.get(4))
                .setPort(emailConfigurationValues.get(5) == null ? null : Integer.valueOf(emailConfigurationValues.get(5)))
                .setConnectionEncryption(emailConfigurationValues.get(6) == null ? ApiConstants.SMTP_CONNECTION_ENCRYPTION.NONE : ApiConstants.SMTP_CONNECTION_ENCRYPTION.valueOf(emailConfigurationValues.get(6)))
                .setAuthenticationMethod(emailConfigurationValues.get(7) == null ? ApiConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL : ApiConstants.EMAIL_AUTHENTICATION_METHOD.valueOf(emailConfigurationValues.get(7)))
                .setAuthenticationStatus(EmailSettingsDto.AUTHENTICATION_STATUS.NONE);

        // The authentication method cannot be null here because of the SMTP_TRADITIONAL default
        // above.
        switch (emailSettingsDto.getAuthenticationMethod()) {
            case GMAIL_OAUTH2:
                updateGmailFields(emailSettingsDto);
                break;

            case MICROSOFT365_OAUTH2:
                updateMicrosoftFields(emailSettingsDto);
                break;

            // default falls through into SMTP_TRADITIONAL, so any other enum value is treated as
            // traditional SMTP.
            default:
            case SMTP_TRADITIONAL:
                // nothing to do for traditional SMTP
                break;
        }
        // For traditional SMTP the returned authentication status is still the initial NONE.
        return emailSettingsDto;
    }

    /**
     * Loads the Microsoft 365 OAuth keys into the dto and checks the access token. If the token is
     * invalid, it tries a refresh, persists any new token and sets the authentication status from
     * the outcome.
     */
    private void updateMicrosoftFields(EmailSettingsDto emailSettingsDto) throws SettingServiceException {
        List<String> oauthValues = this.settingsService.getValues(
                "system.email.oauth.client.id",
                "system.email.oauth.client.secret",
                "system.email.oauth.tenant.id",
                "system.email.oauth.client.certificate",
                "system.email.oauth.access.token",
                "system.email.oauth.refresh.token",
                "system.email.oauth.access.token.expires.at",
                "system.email.oauth.app.registered.default");

        // The secret is masked for the client, but the raw value stays in oauthValues at index 1
        // for the refresh below. The flag is false unless the stored value is "true", ignoring
        // case.
        emailSettingsDto.setClientId(oauthValues.get(0))
                .setClientSecret(StringUtils.isEmpty(oauthValues.get(1)) ? null : "$FAKE_PASSWORD$")
                .setTenantId(oauthValues.get(2))
                .setClientCertificateVid(oauthValues.get(3))
                .setAccessToken(oauthValues.get(4))
                .setRefreshToken(oauthValues.get(5))
                .setExpiresAt(oauthValues.get(6))
                .setCustomAppRegistration(Boolean.parseBoolean(oauthValues.get(7)));

        TokenValidationResult tokenValidationResult = microsoft365OAuthService.checkValidateAccessToken(emailSettingsDto.getAccessToken());

        // Only an invalid-token result triggers a refresh; every other validation result goes
        // straight to handleTokenError.
        if (tokenValidationResult.isInvalidToken()) {
            // Attempt to refresh the token if it's invalid
           try {
               // The dto secret is non-null exactly when a non-empty secret is stored, so that
               // case refreshes with the raw stored secret. Otherwise it refreshes with the
               // certificate vid, passing true as the extra argument.
               Microsoft365TokenRefreshRequest request = emailSettingsDto.getClientSecret() != null ?
                       new Microsoft365TokenRefreshRequest(emailSettingsDto.getClientId(), emailSettingsDto.getTenantId(), oauthValues.get(1), emailSettingsDto.getRefreshToken()) :
                       new Microsoft365TokenRefreshRequest(emailSettingsDto.getClientId(), emailSettingsDto.getTenantId(), emailSettingsDto.getClientCertificateVid(), emailSettingsDto.getRefreshToken(), true);
               Microsoft365TokenResponse tokenResponse = microsoft365OAuthService.refreshAccessToken(request);

               // Without an access token in the response, nothing is persisted and the status
               // comes from the response's validation result.
               if (tokenResponse.hasAccessToken()) {
                   // The new expiry is stored as the string form of the response's expiry.
                   List<String> values = new ArrayList<>(Arrays.asList(
                           "system.email.oauth.access.token", tokenResponse.getAccessToken(),
                           "system.email.oauth.access.token.expires.at", tokenResponse.getExpiresAt().toString()
                   ));
                   // If a new refresh token is provided, update it as well
                   if (tokenResponse.getRefreshToken() != null && !tokenResponse.getRefreshToken().isEmpty()) {
                       // The refresh token is replaced only when the provider returns a non-empty
                       // one; otherwise the stored token stays.
                       values.add("system.email.oauth.refresh.token");
                       values.add(tokenResponse.getRefreshToken());
                       emailSettingsDto.setRefreshToken(tokenResponse.getRefreshToken());
                   }
                   // Persisted during a read, so a later load and sendTestEmail use the refreshed
                   // token.
                   settingsService.setValues(values.toArray(new String[0]));
                   // After a successful refresh the dto is updated so the caller sees the new
                   // token and expiry rather than the stale stored ones.
                   emailSettingsDto.setAuthenticationStatus(EmailSettingsDto.AUTHENTICATION_STATUS.AUTHENTICATED);
                   emailSettingsDto.setAccessToken(tokenResponse.getAccessToken());
                   emailSettingsDto.setExpiresAt(tokenResponse.getExpiresAt().toString());
               } else {
                   emailSettingsDto.setAuthenticationStatus(handleTokenError(tokenResponse.getTokenValidationResult()));
               }
           } catch (Microsoft365OAuthServiceException e) {
                // Only Microsoft365OAuthServiceException is caught here. The status drops to NONE
                // and the settings are still returned; other exceptions propagate to
                // getEmailSettings.
                alerter.error("oauth.microsoft365.token.refresh.failed", e);
                emailSettingsDto.setAuthenticationStatus(EmailSettingsDto.AUTHENTICATION_STATUS.NONE);
           }
        } else {
            // Example: a VALID result maps to AUTHENTICATED and CONNECTION_ERROR stays
            // CONNECTION_ERROR, with no refresh attempted.
            emailSettingsDto.setAuthenticationStatus(handleTokenError(tokenValidationResult));
        }
    }

    /**
     * Gmail counterpart of updateMicrosoftFields. It loads five keys, stores no expiry and has no
     * local catch, so a refresh failure that throws propagates and getEmailSettings wraps it.
     */
    private void updateGmailFields(EmailSettingsDto emailSettingsDto) throws SettingServiceException {
        List<String> oauthValues = this.settingsService.getValues(
                "system.email.oauth.client.id",
                "system.email.oauth.client.secret",
                "system.email.oauth.access.token",
                "system.email.oauth.refresh.token",
                "system.email.oauth.app.registered.default");

        emailSettingsDto.setClientId(oauthValues.get(0))
                .setClientSecret(StringUtils.isEmpty(oauthValues.get(1)) ? null : "$FAKE_PASSWORD$")
                .setAccessToken(oauthValues.get(2))
                .setRefreshToken(oauthValues.get(3))
                .setCustomAppRegistration(Boolean.parseBoolean(oauthValues.get(4)));

        // The access token may be null when none was ever stored; the result decides whether a
        // refresh is tried.
        TokenValidationResult tokenValidationResult = googleOAuthService.checkValidateAccessToken(emailSettingsDto.getAccessToken());

        if (tokenValidationResult.isInvalidToken()) {
            // Attempt to refresh the token if it's invalid
            GoogleTokenResponse tokenResponse = googleOAuthService.refreshAccessToken(new GoogleTokenRefreshRequest(
                    emailSettingsDto.getRefreshToken(), emailSettingsDto.getClientId(), oauthValues.get(1)));

            // Only the access token is written back, plus the refresh token if a new one arrives;
            // no expiry is kept for this provider.
            if (tokenResponse.hasAccessToken()) {
                List<String> values = new ArrayList<>(Arrays.asList(
                        "system.email.oauth.access.token", tokenResponse.getAccessToken()
                ));
                // If a new refresh token is provided, update it as well
                if (tokenResponse.getRefreshToken() != null && !tokenResponse.getRefreshToken().isEmpty()) {
                    values.add("system.email.oauth.refresh.token");
                    values.add(tokenResponse.getRefreshToken());
                    emailSettingsDto.setRefreshToken(tokenResponse.getRefreshToken());
                }
                // Written to settings during the read, as in the Microsoft branch.
                settingsService.setValues(values.toArray(new String[0]));
                emailSettingsDto.setAuthenticationStatus(EmailSettingsDto.AUTHENTICATION_STATUS.AUTHENTICATED);
                emailSettingsDto.setAccessToken(tokenResponse.getAccessToken());
            } else {
                // Takes the status from the refresh response's validation result, for example
                // INVALID_CLIENT when the client credentials are rejected.
                emailSettingsDto.setAuthenticationStatus(handleTokenError(tokenResponse.getTokenValidationResult()));
            }
        } else {
            // A result that is not an invalid token, such as VALID or CONNECTION_ERROR, is mapped
            // without any refresh.
            emailSettingsDto.setAuthenticationStatus(handleTokenError(tokenValidationResult));
        }
    }

    /**
     * Maps a token validation status to the dto status one to one for the four known values.
     * Despite the name, VALID maps to AUTHENTICATED.
     */
    private EmailSettingsDto.AUTHENTICATION_STATUS handleTokenError(TokenValidationResult validationResult) {
        EmailSettingsDto.AUTHENTICATION_STATUS status;
        switch (validationResult.getStatus()) {
            case VALID:
                status = EmailSettingsDto.AUTHENTICATION_STATUS.AUTHENTICATED;
                break;

            case INVALID_TOKEN:
                // The token is still invalid after the refresh attempt
                status = EmailSettingsDto.AUTHENTICATION_STATUS.INVALID_TOKEN;
                break;

            case INVALID_CLIENT:
                // The client credentials are invalid
                status = EmailSettingsDto.AUTHENTICATION_STATUS.INVALID_CLIENT;
                break;

            case CONNECTION_ERROR:
                // There was a connection error while validating or refreshing the token
                status = EmailSettingsDto.AUTHENTICATION_STATUS.CONNECTION_ERROR;
                break;

            // Any status without its own case is reported as CONNECTION_ERROR.
            default:
                // Handle any other unexpected statuses
                status = EmailSettingsDto.AUTHENTICATION_STATUS.CONNECTION_ERROR;
                break;
        }
        return status;
    }

}
