/*
 * Names a report by vid and hypervisor type together with the new name for it.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportRenameRequest {
    private CommonConstants.HvType hvType;
    private String vid;
    private String name;
}
