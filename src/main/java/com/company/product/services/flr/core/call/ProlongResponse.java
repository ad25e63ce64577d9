package com.company.product.services.flr.core.call;

import com.company.product.services.flr.core.model.AbstractSessionContext;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The state of a session whose expiry was just postponed; {@code exists} is false (and the state
 * null) when there is no such session any more.
 */
@Getter
@ToString
@AllArgsConstructor
public class ProlongResponse {

    private final boolean exists;
    private final AbstractSessionContext.RECOVERY_SESSION_STATE state;

    public static ProlongResponse notFound() {
        return new ProlongResponse(false, null);
    }
}
