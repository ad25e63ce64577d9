/*
 * ICT request for the monitoring of one hypervisor type, which it holds next to the common reason,
 * async flag and stop listener.
 */
package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.ict.IctService;

/**
 * ICT over the monitored items (monitoring policies) of one hypervisor type.
 */
public class RunIctOnMonitoringRequest extends AbstractIctRequest {

    private final CommonConstants.HvType hvType;

    /**
     * The hypervisor type is stored as given, and a null is kept, unlike the type list of
     * RunIctOnAllJobsRequest.
     */
    public RunIctOnMonitoringRequest(IctService.REASON reason, CommonConstants.HvType hvType, boolean async) {
        super(reason, async);
        this.hvType = hvType;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    @Override
    public String toString() {
        return "RunIctOnMonitoringRequest{reason=" + getReason() + ", hvType=" + hvType + ", async=" + isAsync() + '}';
    }
}
