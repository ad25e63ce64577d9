/*
 * Result of an antivirus availability test, with a reason, session identifier and antivirus
 * details.
 */
package com.company.product.services.scanserver.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class TestAntivirusAvailableResponse {
    /**
     * Starts false; Lombok accessors are isSuccess() and setSuccess().
     */
    private boolean isSuccess = false;
    private String reason;
    private String agentSessionUuid;
    private AntivirusInfo antivirusInfo;
}
