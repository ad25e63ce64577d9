/*
 * Holds a workflow's total weight and the weight of each main-run and post-run action, and turns
 * one action's weight into its share of overall progress. The share is in hundredths of a percent,
 * so a whole workflow spans 10000.
 */
package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Map;

/**
 * Total workflow weight and the weights of the main run and post run actions, used to compute progress spans.
 */
public class GetTotalWorkflowWeightResponse {
    /**
     * Sum the action weights are divided by; zero makes every action span the full 10000.
     */
    private int totalWeight;
    private Map<SupportsMainRun, Integer> mainRunActionWeight;
    private Map<SupportsPostRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight, Map<SupportsMainRun, Integer> mainRunActionWeight,
            Map<SupportsPostRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getProgressSpanMainRun(SupportsMainRun jobAction){
        // Integer share scaled by 10000 and truncated: weight 3 of total 12 gives 3*10000/12 =
        // 2500, and weight 1 of 3 gives 3333. The action must be a key of the map, or unboxing the
        // null lookup throws NullPointerException.
        return totalWeight == 0 ? 100 * 100 : (mainRunActionWeight.get(jobAction) * 100 * 100) / totalWeight;
    }

    public int getProgressSpanPostRun(SupportsPostRun jobAction){
        // Same arithmetic as the main-run span, over the post-run weights.
        return totalWeight == 0 ? 100 * 100 : (postRunActionWeight.get(jobAction) * 100 * 100) / totalWeight;
    }

    @Override
    public String toString() {
        // Multi-line dump with each map pretty-printed, for logs.
        return "GetTotalWorkflowWeightResponse{\n"
                + "totalWeight=" + totalWeight + ",\n" + " mainRunActionWeight="
                + (new SerializationUtils.PrettyPrintingMap<>(mainRunActionWeight)).toString() + ",\n"
                + " postRunActionWeight=" + (new SerializationUtils.PrettyPrintingMap<>(postRunActionWeight).toString())
                + "}";
    }
}
