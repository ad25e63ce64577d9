package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.ict.IctService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ICT over all jobs that the reason affects, limited to jobs of the given hypervisor types (all
 * types when none is given).
 */
public class RunIctOnAllJobsRequest extends AbstractIctRequest {

    private final List<CommonConstants.HvType> hvTypes;

    public RunIctOnAllJobsRequest(IctService.REASON reason, boolean async, List<CommonConstants.HvType> hvTypes) {
        super(reason, async);
        this.hvTypes = hvTypes == null ? new ArrayList<>() : new ArrayList<>(hvTypes);
    }

    /**
     * A request the caller waits for.
     */
    public static RunIctOnAllJobsRequest sync(IctService.REASON reason, CommonConstants.HvType... hvTypes) {
        return new RunIctOnAllJobsRequest(reason, false, hvTypes == null ? null : Arrays.asList(hvTypes));
    }

    /**
     * Never null; empty means every hypervisor type.
     */
    public List<CommonConstants.HvType> getHvTypes() {
        return hvTypes;
    }

    @Override
    public String toString() {
        return "RunIctOnAllJobsRequest{reason=" + getReason() + ", async=" + isAsync() + ", hvTypes=" + hvTypes + '}';
    }
}
