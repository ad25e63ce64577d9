package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Combines the progress of the parts of a run (the site recovery actions of a job run, keyed by action id) into one overall progress: the mean of
 * the parts' progress, each 0..PROGRESS_10000. The overall value goes to the listener whenever a
 * part reports.
 */
public class ProgressCalculator {

    private final Map<Long, Integer> progressById = new HashMap<>();
    private final ProgressListener progressListener;

    public ProgressCalculator(Collection<Long> ids, ProgressListener progressListener) {
        for (Long id : ids) {
            progressById.put(id, 0);
        }
        this.progressListener = progressListener;
    }

    /**
     * Records the progress of one part and reports the overall progress.
     *
     * @return the overall progress, 0..PROGRESS_10000
     */
    public int report(Long id, int progress) {
        int overall;
        synchronized (progressById) {
            progressById.put(id, Math.max(0, Math.min(CommonConstants.PROGRESS_10000, progress)));
            overall = getProgress();
        }
        if (progressListener != null) {
            progressListener.report(overall);
        }
        return overall;
    }

    public int getProgress() {
        synchronized (progressById) {
            if (progressById.isEmpty()) {
                return 0;
            }
            long sum = 0;
            for (int value : progressById.values()) {
                sum += value;
            }
            return (int) (sum / progressById.size());
        }
    }
}
