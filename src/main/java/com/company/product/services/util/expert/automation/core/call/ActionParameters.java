/*
 * Holds the parameters for an automation action as a map from parameter constants to values, with
 * Lombok-generated getters and chaining setters.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ActionParameters {

    /**
     * Shared instance whose mapping is an immutable empty map, so it can be passed where there are
     * no parameters.
     */
    public static final ActionParameters EMPTY = new ActionParameters().setMapping(Collections.emptyMap());

    private Map<ExpertAutomationConstants.PARAMETER, Object> mapping;
}
