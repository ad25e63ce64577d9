package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An open recovery session: its uuid, kind, recovery point, how long it has been open and, when
 * known, the name of what it was opened on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionInfoDto {

    public enum TYPE {
        FLR, OLR, AGENT, VIRTUAL_MOUNT, DISK_MOUNT, OFFICE365, NAS
    }

    private String uuid;
    private TYPE type;
    private String savepointUuid;
    private Long durationSeconds;
    private String objectName;
}
