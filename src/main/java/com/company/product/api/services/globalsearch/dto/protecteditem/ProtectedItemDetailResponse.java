package com.company.product.api.services.globalsearch.dto.protecteditem;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The details of a found inventory item: what its hypervisor type shows of it (itemInfo) and the jobs that use it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ProtectedItemDetailResponse {

    private Object itemInfo;
    private List<JobItemDto> jobs = new ArrayList<>();
}
