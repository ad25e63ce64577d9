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
 * What a hypervisor type monitors: its monitored containers and objects, the inventory policy that adds items automatically, and the items excluded from it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetMonitoringResponse {

    private CommonConstants.HvType hvType;
    private MonitoringContainerDto[] containers;
    private MonitoringObjectDto[] objects;
    private PolicyRuleGroupDto policyRuleGroup;
    private String[] excludedVid;
}
