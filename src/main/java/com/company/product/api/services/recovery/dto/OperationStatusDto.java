package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * State of an operation of a recovery session: INITIAL, RUNNING, SUCCEEDED or FAILED, its progress
 * (0..1000), the number of items found so far and, when it failed, the reason.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class OperationStatusDto {

    public enum STATE {
        INITIAL, RUNNING, SUCCEEDED, FAILED
    }

    private String operationId;
    private STATE state;
    private int progress;
    private long found;
    private String reason;
    private String reasonHint;
}
