package com.company.product.services.home.server.call;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Whether files can be sent to the maker's servers now, and why not.
 */
@Data
@AllArgsConstructor
public class CanSendResponse {

    private boolean canSend;
    private String reason;
}
