/*
 * Holds the filter, sort and paging parameters for listing throttling rules, with chainable Lombok
 * setters; filters left unset stay null, except the two limit bounds.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;

import java.sql.Time;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetBandwidthThrottlingRuleListRequest {
    private String name;
    private String ruleName;
    private String jobName;
    /**
     * Both limit bounds default to -1 rather than null, so they are non-null even when never set.
     */
    private Integer limitFrom = -1;
    private Integer limitTo = -1;
    private Time startTime;
    private Time endTime;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    private List<BandwidthThrottlingRule.TYPE> types;
    private List<BandwidthThrottlingRule.STATE> states;

    // pagination and sort params
    private int count;
    private String sortColumnName;
    private boolean sortAsc;
    /**
     * Unlike the boxed filter fields, start and count are primitives and default to 0 when never
     * set.
     */
    private int start;
}
