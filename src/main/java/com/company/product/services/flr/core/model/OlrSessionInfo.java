package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.FlrConstants;

/**
 * An application (object-level recovery) session opened inside an item recovery session on an
 * application database found at {@code path} (an Exchange database, an AD database...). It becomes
 * ACTIVE once its first listing is cached.
 */
public class OlrSessionInfo {

    public enum STATE {
        OPENING,
        ACTIVE
    }

    private final FlrConstants.APP_TYPE type;
    private final String path;
    private final OlrSession session;
    private volatile STATE state = STATE.OPENING;

    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, OlrSession session) {
        this.type = type;
        this.path = path;
        this.session = session;
    }

    public FlrConstants.APP_TYPE getType() {
        return type;
    }

    /**
     * The root path of the application database in the item recovery session.
     */
    public String getPath() {
        return path;
    }

    public OlrSession getSession() {
        return session;
    }

    public STATE getState() {
        return state;
    }

    public OlrSessionInfo setState(STATE state) {
        this.state = state;
        return this;
    }

    @Override
    public String toString() {
        return "OlrSessionInfo{type=" + type + ", path='" + path + "', state=" + state + '}';
    }
}
