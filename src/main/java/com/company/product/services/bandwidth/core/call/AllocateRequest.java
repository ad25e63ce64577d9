/*
 * Holds the inputs of one allocation call; Lombok-generated setters return this, so a request can
 * be built by chaining calls.
 */
package com.company.product.services.bandwidth.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class AllocateRequest {
    private String targetVid;
    private String requestUuid;
    private RequestPriority priority;
    private RequestWeight weight;
}
