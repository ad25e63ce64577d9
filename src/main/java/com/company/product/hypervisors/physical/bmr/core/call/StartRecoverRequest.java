package com.company.product.hypervisors.physical.bmr.core.call;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Starts the recovery of an open bare-metal recovery session. A recovery point and a disk mapping
 * given here replace those of the session.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class StartRecoverRequest {
    private String sessionUuid;
    private String savepointVid;
    private Map<String, String> disksMapping;
}
