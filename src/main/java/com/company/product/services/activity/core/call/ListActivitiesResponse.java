/*
 * Holds an activity list plus running and non-running counts; Lombok generates accessors whose
 * setters return this for chaining.
 */
package com.company.product.services.activity.core.call;

import com.company.product.services.activity.core.model.Activity;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ListActivitiesResponse {
    private int runningCount;
    private int nonRunningCount ;
    private List<Activity> activities;
}
