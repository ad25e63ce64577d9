/*
 * Holds the fields for saving a throttling rule, set through chainable Lombok setters.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveBandwidthThrottlingRuleRequest {

    /**
     * Boxed, so it stays null until a caller sets it.
     */
    private Long id;
    private BandwidthThrottlingRule.TYPE type;
    private String name;
    private Integer limitNumber;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    private BandwidthThrottlingRule.STATE state;
    /**
     * Lombok setters store the given Schedule and Set as they are, so later changes the caller
     * makes to that set show up here.
     */
    private Schedule schedule;
    private Set<String> targetVids;
}
