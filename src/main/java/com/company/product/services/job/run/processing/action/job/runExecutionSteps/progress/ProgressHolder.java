/*
 * Mutable holder for four integer progress values, each starting at zero. Every setter returns
 * this so updates can be chained, as in holder.setCurrentProgress(5).setDelta(2). toString prints
 * all four values on one line.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress;

public class ProgressHolder {
    private int loggedProgress = 0;
    private int baseLoggedProgress = 0;
    private int currentProgress = 0;
    /**
     * Stored as given; nothing here computes it from the other fields, so callers must keep it
     * consistent with them.
     */
    private int delta = 0;

    public int getLoggedProgress() {
        return loggedProgress;
    }

    public ProgressHolder setLoggedProgress(int loggedProgress) {
        this.loggedProgress = loggedProgress;
        return this;
    }

    public int getBaseLoggedProgress() {
        return baseLoggedProgress;
    }

    public ProgressHolder setBaseLoggedProgress(int baseLoggedProgress) {
        this.baseLoggedProgress = baseLoggedProgress;
        return this;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public ProgressHolder setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
        return this;
    }

    public int getDelta() {
        return delta;
    }

    public ProgressHolder setDelta(int delta) {
        this.delta = delta;
        return this;
    }

    @Override
    public String toString() {
        return "ProgressHolder{" +
                "loggedProgress=" + loggedProgress +
                ", baseLoggedProgress=" + baseLoggedProgress +
                ", currentProgress=" + currentProgress +
                ", delta=" + delta +
                '}';
    }
}
