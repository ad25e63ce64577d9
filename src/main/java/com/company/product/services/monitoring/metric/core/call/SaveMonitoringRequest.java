package com.company.product.services.monitoring.metric.core.call;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Replaces what a hypervisor type monitors: containers, objects, the inventory policy adding items automatically, and excluded items.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SaveMonitoringRequest {

    private CommonConstants.HvType hvType;
    private MonitoringContainerDto[] containers;
    private MonitoringObjectDto[] objects;
    private PolicyRuleGroupDto policyRuleGroup;
    private String[] excludedVid;
}
