package com.company.product.services.rts.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * An open recovery session as listed to the user: its uuid, kind, the recovery point it was opened
 * on and how long it has been open.
 */
@Getter
@ToString
@AllArgsConstructor
public class SessionInfo {

    public enum TYPE {
        FLR, OLR, AGENT, VIRTUAL_MOUNT, DISK_MOUNT, OFFICE365, NAS
    }

    private final String uuid;
    private final TYPE type;
    private final String savepointUuid;
    private final Long durationSeconds;
}
