package com.company.product.services.flr.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Close a session whose context the caller holds ({@code explicitContext}), e.g. one no longer in the
 * session store.
 *
 * @param <T> the session context type
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class CloseContextRequest<T> extends AbstractCloseRequest {

    private T explicitContext;
}
