package com.company.product.socket.dto;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

/**
 * A complete message received on a connection, to be processed.
 */
@Getter
@AllArgsConstructor
public class ProcessIncomingMessageRequest {
    private final String messageId;
    /** The parts in order. */
    private final List<IncomingObject> parts;
    private final String sourceHost;
    private final String connectionIdentifier;
}
