package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The bare-metal recovery session created for a request: its uuid, whether an existing session
 * was re-created, and the session itself.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateRecoverySessionResponse {
    private String sessionUuid;
    private boolean recreated;
    private RecoveryInfo recoveryInfo;
}
