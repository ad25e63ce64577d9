/*
 * Pairs an agent session request with a SQL recovery request on top of the shared recovery fields,
 * and Lombok generates setters that return this so calls can be chained.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SqlRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private SqlRecoveryRequestDto sqlRecoveryRequestDto;


    /**
     * Returns SqlRecoveryDto so a chain can go on to setSqlRecoveryRequestDto and
     * setAgentSessionRequestDto.
     */
    @Override
    public SqlRecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    /**
     * Prints the two request objects on separate lines, and the inherited session request and IDs
     * do not appear.
     */
    @Override
    public String toString() {
        return "SqlRecoveryDto{" + "\n" + "agentSessionRequestDto=" + agentSessionRequestDto + ",\n "
            + "sqlRecoveryRequestDto=" + sqlRecoveryRequestDto + '}';
    }
}
