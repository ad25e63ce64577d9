/*
 * Names one transporter load request to remove, by its id.
 */
package com.company.product.services.transporter.core.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class RemoveTransporterLoadRequest {
    private final Long requestId;

    /**
     * Only ids of 1 or more pass; null, 0 and negatives fail.
     */
    public boolean isValid() {
        return requestId != null && requestId >= 1L;
    }
}
