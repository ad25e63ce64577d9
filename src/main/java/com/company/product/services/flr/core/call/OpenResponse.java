package com.company.product.services.flr.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * An item recovery session is being opened: its uuid, and the id of the open operation to poll.
 */
@Getter
@ToString
@AllArgsConstructor
public class OpenResponse {

    private final String sessionUuid;
    private final String operationId;
}
