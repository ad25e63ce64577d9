package com.company.product.api.services.recovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A recovery session was created: its uuid and the id of the open operation to poll; for a session mounted through a
 * transporter, the uuid of the agent session it was mounted through (the one that the Exchange recovery calls take).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FlrCreateResultDto {

    private String sessionUuid;
    private String operationId;
    private String agentSessionUuid;
    /** The machine the recovery point was taken of (the target of a recovery to the original location), when known. */
    private String sourceVid;
    private String sourceName;

    public FlrCreateResultDto(String sessionUuid, String operationId) {
        this.sessionUuid = sessionUuid;
        this.operationId = operationId;
    }
}
