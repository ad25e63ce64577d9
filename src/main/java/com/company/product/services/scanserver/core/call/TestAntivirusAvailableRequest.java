/*
 * Request to test antivirus availability on a scan server, carrying its id, an agent creation
 * request and a platform correction flag.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.CreateAgentRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class TestAntivirusAvailableRequest {
    private Long scanServerId;
    private CreateAgentRequest createAgentRequest;
    private boolean needCorrectPlatform;
}
