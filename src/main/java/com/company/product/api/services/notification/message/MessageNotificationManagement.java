package com.company.product.api.services.notification.message;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.notification.message.dto.EmailSettingsDto;
import com.company.product.api.services.notification.message.dto.GetEmailSettingsResponse;
import com.company.product.api.services.notification.message.dto.SendTestEmailReply;

/**
 * The console's mail settings: SMTP server or Gmail / Microsoft 365 sign-in, test mail, reset.
 */
public interface MessageNotificationManagement {

    /**
     * Sends a test mail with the given (not yet saved) settings.
     */
    SendTestEmailReply sendTestEmail(EmailSettingsDto dto) throws MessageNotificationManagementException;

    /**
     * The stored settings (secrets masked) and whether they make a valid configuration.
     */
    GetEmailSettingsResponse getEmailSettings() throws MessageNotificationManagementException;

    void setEmailSettings(EmailSettingsDto dto) throws MessageNotificationManagementException;

    /**
     * Null when the settings may be reset, else the reason they may not.
     */
    ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON canResetEmailSettings() throws MessageNotificationManagementException;

    void resetEmailSettings() throws MessageNotificationManagementException;

    void resetNotificationReportSettings() throws MessageNotificationManagementException;

    boolean isConfigured();
}
