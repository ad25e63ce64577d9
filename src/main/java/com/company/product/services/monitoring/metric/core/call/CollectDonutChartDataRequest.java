/*
 * Request for donut chart data: a hypervisor type and an integer item type, with Lombok getters
 * and chained setters.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter @Getter
public class CollectDonutChartDataRequest {
    private CommonConstants.HvType hvType;
    private Integer itemType;
}
