/*
 * Names a report group by vid and hypervisor type for deletion, along with a flag.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDeleteGroupRequest {
    private CommonConstants.HvType hvType;
    private String vid;
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean isDeleteReport;
}
