package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An alert template: what it watches (type HOST, VM or DATASTORE; containers, objects, exclusions), its rules, severity (CRITICAL, ERROR, CAUTION), whether it mails and to whom, and whether it is enabled.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertTemplateDto {

    private String vid;
    private String name;
    private String description;
    private String emailAddress;
    private boolean sentMail;
    private ApiConstants.MONITORING_ALERT_STATE state;
    private TYPE type;
    private SEVERITY severity;
    private List<AlertRuleDto> rules;
    private AlertContainerDto[] containers;
    private AlertObjectDto[] objects;
    private String[] excludedVid;
    private ApiConstants.HvType hvType;
    private DateTime added;
    private DateTime updated;

    public enum TYPE {
        HOST, VM, DATASTORE
    }

    public enum SEVERITY {
        CRITICAL, ERROR, CAUTION
    }
}
