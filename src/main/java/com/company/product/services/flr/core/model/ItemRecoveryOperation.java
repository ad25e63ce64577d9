package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * One operation (open, list, search, download, recover...) run in an item recovery session, as the
 * console polls it by its id: its state, progress (per mille), what it found, its request and result
 * and, when it failed, the reason. Callers change it under the session's lock; setters return the
 * operation for chaining.
 */
public class ItemRecoveryOperation {

    public enum STATE {
        INITIAL,
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    private final String id = UUID.randomUUID().toString();
    /**
     * Whether the session's expiry is postponed while this operation runs (long downloads and
     * recoveries are).
     */
    private final boolean prolongable;
    private volatile STATE state = STATE.INITIAL;
    private volatile int progress;
    private volatile long found;
    private volatile Object request;
    private volatile Object result;
    private volatile String reason;
    private volatile String reasonHint;
    private volatile DateTime started;
    private volatile DateTime finished;

    public ItemRecoveryOperation(boolean prolongable) {
        this.prolongable = prolongable;
    }

    public String getId() {
        return id;
    }

    public boolean isProlongable() {
        return prolongable;
    }

    public STATE getState() {
        return state;
    }

    public ItemRecoveryOperation setStarted() {
        this.state = STATE.RUNNING;
        this.started = DatetimeUtils.getCurrentDatetime();
        return this;
    }

    public ItemRecoveryOperation setSucceeded() {
        this.state = STATE.SUCCEEDED;
        this.progress = 1000;
        this.finished = DatetimeUtils.getCurrentDatetime();
        return this;
    }

    public ItemRecoveryOperation setFailed() {
        this.state = STATE.FAILED;
        this.finished = DatetimeUtils.getCurrentDatetime();
        return this;
    }

    public boolean isInProgress() {
        return state == STATE.INITIAL || state == STATE.RUNNING;
    }

    public boolean isSucceeded() {
        return state == STATE.SUCCEEDED;
    }

    public boolean isFailed() {
        return state == STATE.FAILED;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Progress in per mille (0..1000).
     */
    public ItemRecoveryOperation setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public long getFound() {
        return found;
    }

    public ItemRecoveryOperation setFound(long found) {
        this.found = found;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <R extends Request> R getRequest() {
        return (R) request;
    }

    public ItemRecoveryOperation setRequest(Object request) {
        this.request = request;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <R> R getResult() {
        return (R) result;
    }

    public ItemRecoveryOperation setResult(Object result) {
        this.result = result;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public ItemRecoveryOperation setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * What the user can do about the failure (e.g. check the transporter), shown with the reason.
     */
    public String getReasonHint() {
        return reasonHint;
    }

    public ItemRecoveryOperation setReasonHint(String reasonHint) {
        this.reasonHint = reasonHint;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public DateTime getFinished() {
        return finished;
    }

    @Override
    public String toString() {
        return "ItemRecoveryOperation{id='" + id + "', state=" + state + ", progress=" + progress + ", found=" + found
                + (reason != null ? ", reason='" + reason + "'" : "") + '}';
    }
}
