/*
 * Carries one alert's collected values: alert id, source vid, a string-to-string map and the
 * collection time, with Lombok getters and chained setters.
 */
package com.company.product.services.monitoring.alert.core.operation.collect.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Accessors(chain = true)
@Setter @Getter
public class AlertTemplateCollectedDataDto {
    private Long alertId;
    private String sourceVid;
    private Map<String, String> dataMapping = new HashMap<>();
    private DateTime collectedDate;
}
