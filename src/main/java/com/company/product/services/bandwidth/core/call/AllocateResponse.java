/*
 * Carries the result of an allocation call, with chainable Lombok getters and setters.
 */
package com.company.product.services.bandwidth.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AllocateResponse {
    private Long bandwidthAllocated;
    private boolean skipped;

    /**
     * Valid means an amount was set, so even an allocation of 0 is valid, while a skipped response
     * that carries no amount is not.
     */
    public boolean isValid() {
        return this.bandwidthAllocated != null;
    }
}
