package com.company.product.api.services.notification.message.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of a test mail: success, or the reason it failed.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SendTestEmailReply {

    private boolean success;
    private REASON reason;

    public enum REASON {
        SERVER_PORT_INCORRECT, CREDENTIAL_INCORRECT, PERMISSION_DENIED, OTHER
    }
}
