package com.company.product.api.services.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The details of a found replica: what its hypervisor type shows of it (itemInfo) and the jobs that replicate to it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ReplicaDetailResponse {

    private Object itemInfo;
    private List<JobItemDto> jobs = new ArrayList<>();
}
