/*
 * Bundles the agent session request and the ExchangeRecoveryRequestDto with the inherited session
 * request, using Lombok chainable accessors.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExchangeRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private ExchangeRecoveryRequestDto exchangeRecoveryRequestDto;

    /**
     * Narrows the inherited setter's return type, so a chained call keeps the ExchangeRecoveryDto
     * type and its own setters stay reachable.
     */
    @Override
    public ExchangeRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }
}
