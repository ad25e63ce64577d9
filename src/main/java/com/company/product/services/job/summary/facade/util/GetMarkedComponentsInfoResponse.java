package com.company.product.services.job.summary.facade.util;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The components (disks) of a job object that its run copies: how many, their capacity and
 * allocated size in KB, and their vids.
 */
@Getter
@ToString
@AllArgsConstructor
public class GetMarkedComponentsInfoResponse {

    private final int diskCount;

    private final long capacityInKb;

    private final long allocatedInKb;

    private final List<String> componentVids;

    public static GetMarkedComponentsInfoResponse empty() {
        return new GetMarkedComponentsInfoResponse(0, 0L, 0L, new ArrayList<>());
    }
}
