package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A standalone installation leaves its MSP server and asks it to remove the remote tenant it was.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AskRemoveRemoteTenant {

    private String stUuid;
    private String tenantUuid;
}
