/*
 * Saves a report group identified by vid, with a name and a hypervisor type. As an
 * AsyncSupportedRequest, it carries whatever that base class adds for asynchronous handling.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveMonitoringReportGroupRequest extends AsyncSupportedRequest  {
    private String vid;
    private String name;
    private CommonConstants.HvType hvType;
}
