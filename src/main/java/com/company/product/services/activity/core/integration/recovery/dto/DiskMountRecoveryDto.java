/*
 * Carries the agent session request and the disk mount request alongside the inherited session
 * request. Lombok generates chainable accessors, equals, hashCode and toString.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiskMountRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private DiskMountRequestDto diskMountRequestDto;
}
