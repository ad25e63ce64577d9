package com.company.product.api.services.registration;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A registration request of the web console failed.
 */
public class RegistrationManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistrationManagementException() {
        super();
    }

    public RegistrationManagementException(String message) {
        super(message);
    }

    public RegistrationManagementException(Throwable cause) {
        super(cause);
    }

    /**
     * A refusal whose message is the localized text of the key.
     */
    public RegistrationManagementException(I18nKey messageKey) {
        super(Lang.getString(messageKey));
    }

    public RegistrationManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
