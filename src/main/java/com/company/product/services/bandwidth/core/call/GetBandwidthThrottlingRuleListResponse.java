/*
 * Returns one page of throttling rules together with a total; the Lombok all-args constructor
 * takes data first and then total, in field order.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class GetBandwidthThrottlingRuleListResponse {
    private List<BandwidthThrottlingRule> data;
    private int total;
}
