package com.company.product.utils;

/**
 * Counts the worker threads a job started, so it can wait for all of them to finish. Each worker
 * is added before it starts and removes itself when it ends.
 */
public class RunnerThreadManager {

    private final Object lock = new Object();
    private int runners;

    /** One more worker is running. */
    public void addRunner() {
        synchronized (lock) {
            runners++;
        }
    }

    /** A worker has ended. */
    public void removeRunner() {
        synchronized (lock) {
            if (runners > 0) {
                runners--;
            }
            lock.notifyAll();
        }
    }

    /** Forgets all workers (those still running are no longer waited for). */
    public void resetRunner() {
        synchronized (lock) {
            runners = 0;
            lock.notifyAll();
        }
    }


    /** Waits until every worker has ended; an interrupt ends the wait with the interrupt flag set. */
    public void waitForRunners() {
        synchronized (lock) {
            while (runners > 0) {
                try {
                    lock.wait(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
