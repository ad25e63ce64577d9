package com.company.product.services.globalsearch.facade.integration.protecteditem;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * What the global search shows of the jobs that use a found inventory item.
 */
@Service
public class GlobalSearchProtectedItemService {

    @Autowired
    private GenericResolver gr;

    /**
     * The jobs that process the item (it is the source of one of their objects) or write to it (it is
     * the target, e.g. a replica), each job once, sources first.
     */
    @Transactional(readOnly = true)
    public List<JobItemDto> getJobsUseProtectedItemAsEitherSourceOrTarget(String vid) {
        Map<Long, JobItemDto> jobs = new LinkedHashMap<>();
        if (vid == null) {
            return new ArrayList<>();
        }
        addJobs(jobs, gr.getMultipleByAttribute(JobObject.class, null, JobObject.SOURCE_VID_FIELD, vid), true);
        addJobs(jobs, gr.getMultipleByAttribute(JobObject.class, null, "targetVid", vid), false);
        return new ArrayList<>(jobs.values());
    }

    private void addJobs(Map<Long, JobItemDto> jobs, List<JobObject> jobObjects, boolean source) {
        for (JobObject jobObject : jobObjects) {
            Job job = jobObject.getJob();
            if (job == null || jobs.containsKey(job.getId())) {
                continue;
            }
            jobs.put(job.getId(), new JobItemDto()
                    .setId(job.getId())
                    .setVid(InventoryTypeService.toVid(job))
                    .setName(job.getName())
                    .setType(Objects.toString(job.getType(), null))
                    .setHvType(Objects.toString(job.getHvType(), null))
                    .setEnabled(Boolean.TRUE.equals(job.getEnabled()))
                    .setSource(source));
        }
    }
}
