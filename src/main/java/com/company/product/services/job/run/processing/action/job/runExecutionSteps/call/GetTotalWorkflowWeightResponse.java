/*
 * Holds a workflow's total weight and the per-action weights for main, cleanup and post runs, and
 * turns one action's weight into its share of the total in hundredths of a percent. The three
 * getProgressSpan methods use the same formula and differ only in which map they read. toString
 * renders each map through SerializationUtils.PrettyPrintingMap.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps.call;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Map;

public class GetTotalWorkflowWeightResponse {
    /**
     * Divisor for every span; when it is zero, each span is the full 10000.
     */
    private int totalWeight;
    private Map<SupportsMainJoRun, Integer> mainRunActionWeight;
    private Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight;
    private Map<SupportsPostJoRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight,
                                          Map<SupportsMainJoRun, Integer> mainRunActionWeight,
                                          Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight,
                                          Map<SupportsPostJoRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.cleanupRunActionWeight = cleanupRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getProgressSpanMainRun(SupportsMainJoRun jobAction) {
        // The result is weight times 10000 divided by the total, so 10000 means the whole run; for
        // example, weight 3 of total 12 gives 30000 / 12 = 2500. A zero total returns the full
        // span and so avoids division by zero. The map value is unboxed, so an action missing from
        // the map throws NullPointerException.
        return totalWeight == 0
                ? 10000
                : (mainRunActionWeight.get(jobAction)*100*100)/totalWeight;
    }

    public int getProgressSpanCleanupRun(SupportsCleanupJoRun jobAction) {
        return totalWeight == 0
                ? 10000
                : (cleanupRunActionWeight.get(jobAction)*100*100)/totalWeight;
    }

    public int getProgressSpanPostRun(SupportsPostJoRun jobAction) {
        return totalWeight == 0
                ? 10000
                : (postRunActionWeight.get(jobAction)*100*100)/totalWeight;
    }

    @Override
    public String toString() {
        return "GetTotalWorkflowWeightResponse{\n" +
                "totalWeight=" + totalWeight +
                ",\n mainRunActionWeight=" + new SerializationUtils.PrettyPrintingMap<>(mainRunActionWeight).toString() +
                ",\n cleanupRunActionWeight=" + new SerializationUtils.PrettyPrintingMap<>(cleanupRunActionWeight).toString() +
                ",\n postRunActionWeight=" + new SerializationUtils.PrettyPrintingMap<>(postRunActionWeight).toString() +
                '}';
    }
}
