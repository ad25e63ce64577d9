/*
 * Immutable pair of an incoming socket message and its connection details, with equality over both
 * fields.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class ProcessMessageRequest {
    private final RequestInfo requestInfo;
    private final Object message;
}
