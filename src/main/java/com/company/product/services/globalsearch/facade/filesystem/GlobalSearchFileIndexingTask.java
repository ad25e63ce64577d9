package com.company.product.services.globalsearch.facade.filesystem;

import java.util.concurrent.Future;

/**
 * A running search of the file index: the background work it runs in, and whether the user stopped
 * it (the search checks {@link #isStopped()} between batches).
 */
public class GlobalSearchFileIndexingTask {

    private volatile Future<?> future;
    private volatile boolean stopped;

    public GlobalSearchFileIndexingTask setFuture(Future<?> future) {
        this.future = future;
        return this;
    }

    /**
     * Stops the search; its results so far are kept.
     */
    public void stop() {
        stopped = true;
        Future<?> running = future;
        if (running != null) {
            running.cancel(true);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isDone() {
        Future<?> running = future;
        return stopped || (running != null && running.isDone());
    }
}
