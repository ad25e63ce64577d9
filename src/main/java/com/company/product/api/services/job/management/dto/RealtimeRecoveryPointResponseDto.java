package com.company.product.api.services.job.management.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of the journal recovery points of a real-time replica: the points in the requested
 * order, how many there are in all, and the request's bounds as they were applied (null for no
 * bound).
 */
@Data
@NoArgsConstructor
public class RealtimeRecoveryPointResponseDto {

    /** recovery point DTOs, as DtoHelperService creates them from the journal's points */
    private List<?> realtimeRecoveryPointDtoList = new ArrayList<>();

    /** number of recovery points in the journal for the bounds, over all pages */
    private Number totalCount;

    private Long startTime;

    private Long endTime;

    private String replicaVid;
}
