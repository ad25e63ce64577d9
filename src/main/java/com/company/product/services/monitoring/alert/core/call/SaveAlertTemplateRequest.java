/*
 * Carries the fields needed to save an alert template, from name, email settings, type, severity
 * and enabled flag to its rules, containers, objects and excludedVid values, and extends
 * AsyncSupportedRequest. Lombok generates chaining accessors, and because isSentMail is a boxed
 * Boolean they are named getIsSentMail and setIsSentMail. The arrays and the rule list are stored
 * by reference, not copied.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveAlertTemplateRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private String description;
    private String emailAddress;
    private Boolean isSentMail;
    private AlertTemplate.ALERT_TYPE type;
    private AlertTemplate.SEVERITY_TYPE severity;
    private Boolean enabled;
    private List<AlertRuleDto> rules;
    private AlertContainerDto[] containers;
    private AlertObjectDto[] objects;
    private String[] excludedVid;
    private CommonConstants.HvType hvType;
}
