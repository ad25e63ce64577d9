/*
 * Adds a forward request to the shared recovery fields, and Lombok's generated toString, equals
 * and hashCode cover only forwardRequest.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RecoveryForwardDto extends RecoveryDto {
    private ForwardRequestDto forwardRequest;

    /**
     * The covariant return keeps chained calls typed as RecoveryForwardDto.
     */
    @Override
    public RecoveryForwardDto setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }
}
