/*
 * Pairs a session UUID with an operation id as the result of agent creation.
 */
package com.company.product.services.rts.rts.core.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class CreateAgentResponse {

    private String sessionUuid;
    private String operationId;

    /**
     * This is the only constructor, so both values are supplied together and Lombok adds no no-arg
     * one.
     */
    public CreateAgentResponse(String sessionUuid, String operationId) {
        this.sessionUuid = sessionUuid;
        this.operationId = operationId;
    }
}
