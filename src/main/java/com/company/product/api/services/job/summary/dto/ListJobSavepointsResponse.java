package com.company.product.api.services.job.summary.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The savepoints a job's objects can be restored from, per object.
 */
@Data
@NoArgsConstructor
public class ListJobSavepointsResponse {

    /**
     * The source item of a job object: vid, name and the hypervisor's own identifiers (uuid and,
     * where there is one, the managed object id).
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class JobObjectInfo {
        private String vid;
        private String name;
        private String uuid;
        private String morId;
    }

    private List<JobObjectInfo> objects = new ArrayList<>();
}
