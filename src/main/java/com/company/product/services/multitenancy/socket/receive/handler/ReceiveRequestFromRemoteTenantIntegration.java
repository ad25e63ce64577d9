package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;

/**
 * Handles one kind of request a remote tenant sends over its socket connection; the kind is the call's action,
 * named after {@link TYPE} (e.g. "LOGIN" is handled by {@link LoginHandler}).
 */
public interface ReceiveRequestFromRemoteTenantIntegration {

    enum TYPE {
        /** a remote installation signs in as a tenant user */
        LOGIN
    }

    ProcessMessageResponse processMessage(ProcessMessageRequest incomingRequest);
}
