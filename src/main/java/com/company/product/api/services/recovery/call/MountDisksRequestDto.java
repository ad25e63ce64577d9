package com.company.product.api.services.recovery.call;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Mount disks of a backup ({@code selectedDisks}, opened in the disk mount session
 * {@code diskMountSession}) on the server of the agent session {@code agentSession}. With
 * {@code malwareDetectionDto} the disks were scanned for malware first; a scan that failed leaves its
 * reason in {@code malwareDetectionFailedReason}. {@code skipNotify}: raise no started/completed
 * events; {@code skipHandleResponse}: leave the mount's answer to the caller.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class MountDisksRequestDto extends AsyncSupportedRequest {

    private String agentSession;
    private String diskMountSession;
    private String[] selectedDisks;
    private MalwareDetectionDto malwareDetectionDto;
    private String malwareDetectionFailedReason;
    private boolean skipNotify;
    private boolean skipHandleResponse;
}
