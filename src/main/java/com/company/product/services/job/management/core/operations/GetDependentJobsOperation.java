package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the jobs that depend on some items. A job depends on an item when one of its sources
 * (FILTER_TYPE.SOURCES) or targets (TARGETS), or either (ALL), is the item or lies below it in
 * the inventory (a VM below its host, a backup below its repository...). Site recovery jobs also
 * depend on the jobs they run or stop. Schedule triggers do not make a job dependent (a removed
 * job's triggered schedules are reset instead); unless schedule info is excluded, the blocking
 * jobs come with their schedules loaded.
 */
@Component
public class GetDependentJobsOperation {

    /**
     * Safety limit for walking up the inventory, in case of a cycle.
     */
    private static final int MAX_PARENT_DEPTH = 32;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public GetDependentJobsResponse run(GetDependentJobsRequest request) throws Exception {
        GetDependentJobsResponse response = new GetDependentJobsResponse();
        if (request.getVidList() == null || request.getVidList().isEmpty()) {
            return response;
        }

        Set<String> wanted = new HashSet<>(request.getVidList());
        Set<String> blockingVids = new LinkedHashSet<>();
        Map<String, Set<String>> ancestorCache = new HashMap<>();
        Job.FILTER_TYPE filter = request.getFilter() == null ? Job.FILTER_TYPE.ALL : request.getFilter();
        Long excludeJobId = request.getExcludeJob() == null ? null : request.getExcludeJob().getId();

        for (Job job : gr.getAll(Job.class)) {
            if (excludeJobId != null && excludeJobId.equals(job.getId())) {
                continue;
            }

            // Schedules triggered by an item never block: removing a job resets the schedules it
            // triggers (RemoveJobOperation), so only sources and targets count here.
            Set<String> referenced = collectReferencedVids(job, filter, false, false);

            boolean depends = false;
            for (String vid : referenced) {
                Set<String> matches = matchingVids(vid, wanted, ancestorCache);
                if (!matches.isEmpty()) {
                    depends = true;
                    blockingVids.addAll(matches);
                }
            }
            if (depends) {
                if (!request.isExcludeScheduleInfo()) {
                    // the caller shows the blocking jobs with their schedules, outside this session
                    gr.initialize(job.getJobSchedules());
                }
                response.getBlockingJobs().add(job);
            }
        }

        response.setBlockingVidList(new ArrayList<>(blockingVids));
        return response;
    }

    /**
     * True when the job refers to the vid, or to an item below it in the inventory.
     */
    public boolean references(Job job, String vid, Job.FILTER_TYPE filter, boolean includeCurrentInfo,
                              boolean includeScheduleInfo) {
        Set<String> wanted = Set.of(vid);
        Map<String, Set<String>> ancestorCache = new HashMap<>();
        for (String referenced : collectReferencedVids(job, filter == null ? Job.FILTER_TYPE.ALL : filter,
                includeCurrentInfo, includeScheduleInfo)) {
            if (!matchingVids(referenced, wanted, ancestorCache).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The vids the job refers to: its sources and/or targets (with the "Current" targets when
     * includeCurrentInfo is set) and the trigger items of its schedules.
     */
    public Set<String> collectReferencedVids(Job job, Job.FILTER_TYPE filter, boolean includeCurrentInfo,
                                             boolean includeScheduleInfo) {
        Set<String> referenced = new HashSet<>();
        if (filter != Job.FILTER_TYPE.TARGETS) {
            collectSources(job, referenced);
        }
        if (filter != Job.FILTER_TYPE.SOURCES) {
            collectTargets(job, referenced);
            if (includeCurrentInfo) {
                for (SourceObject so : allSourceObjects(job)) {
                    addIfSet(referenced, so.getTargetLuCurrentVid());
                    addIfSet(referenced, so.getTargetStorageCurrentVid());
                    addIfSet(referenced, so.getTargetVmFolderCurrentVid());
                    addIfSet(referenced, so.getTargetPoolCurrentVid());
                }
            }
        }
        if (includeScheduleInfo && job.getJobSchedules() != null) {
            for (JobScheduleProperties schedule : job.getJobSchedules()) {
                addIfSet(referenced, schedule.getTriggerItem());
            }
        }
        return referenced;
    }

    private void collectSources(Job job, Set<String> referenced) {
        for (SourceObject so : allSourceObjects(job)) {
            addIfSet(referenced, so.getSourceVid());
            addIfSet(referenced, so.getSavepointVid());
        }
        for (SourceContainer container : allContainers(job)) {
            addIfSet(referenced, container.getSourceVid());
        }
        if (job.getActions() != null) {
            for (SiteRecoveryAction action : job.getActions()) {
                SiteRecoveryRunStopJobActionDetails runStop = action.getSiteRecoveryRunStopJobActionDetails();
                if (runStop != null && runStop.getJobs() != null) {
                    for (Job linkedJob : runStop.getJobs()) {
                        referenced.add(InventoryTypeService.toVid(linkedJob));
                    }
                }
            }
        }
    }

    private void collectTargets(Job job, Set<String> referenced) {
        for (SourceObject so : allSourceObjects(job)) {
            addIfSet(referenced, so.getTargetVid());
            addIfSet(referenced, so.getTargetLuVid());
            addIfSet(referenced, so.getTargetStorageVid());
            addIfSet(referenced, so.getTargetPoolVid());
        }
        for (SourceContainer container : allContainers(job)) {
            if (container.getTargetVid() != null) {
                for (String targetVid : container.getTargetVid()) {
                    addIfSet(referenced, targetVid);
                }
            }
            addIfSet(referenced, container.getTargetStorageVid());
            addIfSet(referenced, container.getTargetLuVid());
        }
    }

    private List<SourceObject> allSourceObjects(Job job) {
        List<SourceObject> result = new ArrayList<>();
        if (job.getObjects() != null) {
            result.addAll(job.getObjects());
        }
        if (job.getChildObjects() != null) {
            result.addAll(job.getChildObjects());
        }
        if (job.getActions() != null) {
            for (SiteRecoveryAction action : job.getActions()) {
                List<? extends SourceObject> objects = action.getObjects();
                if (objects != null) {
                    result.addAll(objects);
                }
            }
        }
        return result;
    }

    private List<SourceContainer> allContainers(Job job) {
        List<SourceContainer> result = new ArrayList<>();
        if (job.getContainers() != null) {
            result.addAll(job.getContainers());
        }
        if (job.getActions() != null) {
            for (SiteRecoveryAction action : job.getActions()) {
                List<? extends SourceContainer> containers = action.getContainers();
                if (containers != null) {
                    result.addAll(containers);
                }
            }
        }
        return result;
    }

    private static void addIfSet(Set<String> set, String vid) {
        if (vid != null && !vid.isEmpty()) {
            set.add(vid);
        }
    }

    /**
     * The wanted vids that are the given vid or one of its inventory ancestors.
     */
    private Set<String> matchingVids(String vid, Set<String> wanted, Map<String, Set<String>> ancestorCache) {
        Set<String> matches = new HashSet<>();
        if (wanted.contains(vid)) {
            matches.add(vid);
        }
        for (String ancestor : ancestorCache.computeIfAbsent(vid, this::ancestorsOf)) {
            if (wanted.contains(ancestor)) {
                matches.add(ancestor);
            }
        }
        return matches;
    }

    private Set<String> ancestorsOf(String vid) {
        Set<String> ancestors = new HashSet<>();
        Object item;
        try {
            item = InventoryUtils.get(gr, vid);
        } catch (RuntimeException e) {
            // not an inventory vid (unknown type): it has no ancestors
            return ancestors;
        }
        int depth = 0;
        while (item instanceof Hierarchical && depth++ < MAX_PARENT_DEPTH) {
            Hierarchical parent = ((Hierarchical) item).getParent();
            if (parent instanceof Identifiable) {
                ancestors.add(InventoryTypeService.toVid((Identifiable) parent));
            }
            item = parent;
        }
        return ancestors;
    }
}
