package com.company.product.utils.thread;

import com.company.product.services.i18n.keys.I18nKey;

/**
 * A long-running background thread that can be asked to stop. {@link #shutdown} marks it and
 * calls {@link #onShutdown}, where a subclass wakes its work up (for example by interrupting the
 * thread); the run loop ends when it sees {@link #isShutdown()}.
 */
public abstract class StoppableThread extends Thread {

    private volatile boolean shutdown;

    protected StoppableThread() {
        super();
        setDaemon(true);
    }

    /**
     * Asks the thread to stop.
     *
     * @param thread            the thread to stop (the one running this object's work)
     * @param reason            why, as the subclass's reason type (may be null)
     * @param reasonDescription the reason for people (may be null)
     */
    @SuppressWarnings("rawtypes")
    public void shutdown(Thread thread, Enum reason, I18nKey reasonDescription) {
        this.shutdown = true;
        onShutdown(thread, reason, reasonDescription);
    }

    public boolean isShutdown() {
        return shutdown;
    }



    /** Called once shutdown was requested; does nothing by default. */
    @SuppressWarnings("rawtypes")
    protected void onShutdown(Thread thread, Enum reason, I18nKey reasonDescription) {
    }
}
