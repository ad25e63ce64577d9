package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Opens (or re-opens) the bare-metal recovery session of a machine booted from the recovery media:
 * the machine, the backup and recovery point it restores, where each backed-up disk goes and the
 * transporter running on the machine. A known session uuid re-creates that session.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateRecoverySessionRequest {
    /** Null for a new session. */
    private String sessionUuid;
    private String host;
    private String ipAddress;
    private String backupObjectVid;
    private String savepointVid;
    private Map<String, String> disksMapping = new LinkedHashMap<>();
    private TransporterHostInfo transporterHostInfo;
}
