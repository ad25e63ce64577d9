/*
 * Immutable result of handling a message: the payload to send back, and a callback that is told
 * whether sending succeeded.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import com.company.product.socket.sending.dto.outgoing.OutgoingMessageCallback;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class ProcessMessageResponse {
    private final Object response;
    private final OutgoingMessageCallback callback;
}
