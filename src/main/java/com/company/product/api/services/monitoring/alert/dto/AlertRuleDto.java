package com.company.product.api.services.monitoring.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One condition of an alert template: the counter, how it compares (IS, IS_NOT, ABOVE, LESS_THAN) with a value in a unit, for how long, and whether it is active. Enum values are given by name.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertRuleDto {

    private Long id;
    private String counterType;
    private String condition;
    private Double conditionVal;
    private String metricUnit;
    private Integer conditionTime;
    private String conditionTimeUnit;
    private Boolean active;
}
