/*
 * Holds the session request and IDs shared by the recovery DTOs that extend it, and Lombok's
 * setters return this so calls can be chained.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import java.util.Objects;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RecoveryDto {
    protected SessionRequestDto sessionRequest;
    protected Long originalRecoveryActivityId;
    protected Long spEncryptionPasswordId;

    @Override
    public String toString() {
        // Leaves out the password ID when it is null, so an ID of 7 with no password gives text
        // ending in originalRecoveryActivityId=7}.
        return "RecoveryDto{\n" + "sessionRequest=" + sessionRequest
            + ",\n originalRecoveryActivityId=" + originalRecoveryActivityId
            + (Objects.nonNull(spEncryptionPasswordId) ? ",\n spEncryptionPasswordId='" + spEncryptionPasswordId + '\'' : "") + '}';
    }
}
