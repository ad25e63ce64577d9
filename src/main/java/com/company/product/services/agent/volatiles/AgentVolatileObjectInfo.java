package com.company.product.services.agent.volatiles;

import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An agent installed on a machine for a recovery session: enough to sign in to the machine and remove the agent
 * when the session is left behind. Stored (with its password) as the volatile object's JSON.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "password")
@Accessors(chain = true)
public class AgentVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private String host;
    private String username;
    private String password;
    private boolean windows;
}
