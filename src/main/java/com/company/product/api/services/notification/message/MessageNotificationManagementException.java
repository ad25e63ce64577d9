package com.company.product.api.services.notification.message;

/**
 * A mail settings request of the web console failed.
 */
public class MessageNotificationManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageNotificationManagementException(String message) {
        super(message);
    }

    public MessageNotificationManagementException(Throwable cause) {
        super(cause);
    }
}
