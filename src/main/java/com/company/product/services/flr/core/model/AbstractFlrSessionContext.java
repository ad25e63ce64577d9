package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.flr.FlrSession;

/**
 * The context of an item recovery session of a file-level kind (a backup opened for file recovery, an
 * agent session on a recovery target, a virtual mount of a backup on it), whose plugin session is a
 * {@link FlrSession}.
 *
 * @param <T> the concrete context type
 */
public abstract class AbstractFlrSessionContext<T extends AbstractFlrSessionContext<T>> extends AbstractSessionContext<T, FlrSession> {
}
