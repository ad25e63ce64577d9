package com.company.product.services.notification.message.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.ToString;

/**
 * Resets the mail report and notification settings of every tenant (master included), for
 * example after the mail configuration was removed. Async runs it as a background task.
 */
@ToString(callSuper = true)
public class ResetNotificationsReportsTenantsSettingRequest extends AsyncSupportedRequest {
}
