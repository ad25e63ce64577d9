/*
 * Per-connection details of a request: tenant UUID, source host, and the identifier used to
 * associate or terminate it.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class RequestInfo {
    /**
     * UUId of the remote tenant
     */
    private String tenantUuid;
    private String sourceHost;
    private String connectionIdentifier;
}
