/*
 * Holds the agent session request and the MsAdRecoveryRequestDto, plus the inherited session
 * request. Lombok generates the remaining accessors, equals and hashCode.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MsAdRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private MsAdRecoveryRequestDto msadRecoveryRequestDto;

    /**
     * Returns MsAdRecoveryDto rather than the base type, so chained setters continue on this
     * subclass.
     */
    @Override
    public MsAdRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    /**
     * Overrides the Lombok toString. It prints only the agent session and MsAd requests, so the
     * inherited session request does not appear.
     */
    @Override
    public String toString() {
        return "MsAdRecoveryDto{" +
                "\nagentSessionRequestDto=" + agentSessionRequestDto + "," +
                "\n msadRecoveryRequestDto=" + msadRecoveryRequestDto +
                '}';
    }
}
