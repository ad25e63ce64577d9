/*
 * Identifies a report by vid and hypervisor type, and names the group vid it should move into.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportMoveToGroupRequest {
    private CommonConstants.HvType hvType;
    private String vid;
    private String groupVid;
}
