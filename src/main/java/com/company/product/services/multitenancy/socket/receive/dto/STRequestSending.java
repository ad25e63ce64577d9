/*
 * Mutable request holder with a type, a parameter and a tenant UUID; Lombok generates setters that
 * return this for chaining.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request for single-tenant director operation.
 */
@Getter
@Setter
@Accessors(chain = true)
public class STRequestSending {
    private String type;
    private Object parameter;
    private String tenantUuid;
}
