package com.company.product.services.job.management.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Which jobs depend on some items: the jobs whose sources (FILTER_TYPE.SOURCES), targets
 * (TARGETS) or either (ALL) refer to one of the vids. excludeJob leaves one job out (usually the
 * job asking); with excludeScheduleInfo false the blocking jobs come with their schedules loaded.
 */
@Data
@Accessors(chain = true)
public class GetDependentJobsRequest {

    private List<String> vidList;

    private Job excludeJob;

    private boolean excludeScheduleInfo = true;

    private Job.FILTER_TYPE filter = Job.FILTER_TYPE.ALL;

    public static GetDependentJobsRequest create(final Identifiable item, final Job.FILTER_TYPE filter) {
        return create(InventoryTypeService.toVid(item), filter);
    }

    public static GetDependentJobsRequest create(final String vid, final Job.FILTER_TYPE filter) {
        return new GetDependentJobsRequest()
                .setVidList(CollectionUtils.arl(vid))
                .setFilter(filter);
    }
}
