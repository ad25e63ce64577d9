package com.company.product.api.services.monitoring.alert.dto;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A fired alert: the template, the item it fired for, severity, when, whether it was dismissed and whether it was mailed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertHistoryDto {

    private Long id;
    private Long alertId;
    private String name;
    private String description;
    private String sourceVid;
    private String sourceName;
    private AlertTemplateDto.SEVERITY severity;
    private Boolean dismissed;
    private DateTime triggered;
    private String emailAddress;
    private Boolean hasSentMail;
}
