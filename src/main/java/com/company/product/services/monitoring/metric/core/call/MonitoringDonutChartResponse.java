/*
 * Response for a donut chart, holding three Long values, with Lombok getters and chained setters.
 */
package com.company.product.services.monitoring.metric.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter @Getter
public class MonitoringDonutChartResponse {
    private Long value;
    private Long value1;
    private Long value2;

}
