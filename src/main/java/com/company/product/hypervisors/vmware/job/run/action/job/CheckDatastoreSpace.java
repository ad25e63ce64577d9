/*
 * Runs a job action for replication and VM recovery jobs that checks whether target datastores
 * have room for the virtual disks about to be created and, optionally, still keep a job-configured
 * minimum of free space. run calls runFreeSpaceCheck. It reads the ExecutionStepState from the run
 * context, groups the disks of processed VMs by target datastore, picks a run type from the source
 * objects' target VIDs and tests each datastore. Every VM with a disk on a failing datastore gets
 * its execution step replaced by one of run type FAIL and raises an error alarm. The action itself
 * fails only when that covers every processed source object.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError227;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Scenario: checks datastores free space considering max virtual disks allocated storage
 * can be generated
 */

@Component(CheckDatastoreSpace.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CheckDatastoreSpace extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "VmwareCheckDatastoreSpace";

    /**
     * Classifies a run by its processed source objects: INITIAL when none has a target VID yet,
     * INCREMENTAL when all have one, and BOTH when they are mixed. The type decides which of the
     * two space tests applies to each datastore.
     */
    private static enum JOB_RUN_TYPE {
        INITIAL, INCREMENTAL, BOTH;
    }

    @Autowired
    private JobService jobService;

    @Autowired
    private EventRenderingService eventRenderingService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE);


    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);


            // A true result means every processed source object was marked FAIL; partial failures
            // still let the action succeed, with only the affected steps switched to FAIL.
            boolean failedForAllVms = runFreeSpaceCheck(jobRunContext, job);
            if (failedForAllVms) {
                return RunJobActionResponse.failed(Lang.toKey("services.jobrunner.job.action.target.storage.free.space.check.failed.all"));
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any exception or error, including one from the support assertions above, is reported
            // through the alerter and returned as a failed response instead of propagating.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * 1) Gather info about datastores and created virtual disks for datastore according to created steps info
     * 2) Find failed datastores by checking free and 'about to-be-consumed' space on datastore
     * - Compare datastore free space with total virtual disks allocated storage
     * - Check whether the min free space set in job options is exceeded
     * 3) Update step run type to FAIL according to failed datastores
     * 4) Generate event
     */
    private boolean runFreeSpaceCheck(JobRunContext jobRunContext, Job job) throws JobServiceException {
        ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
        Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();

        // Both values stay null when the minimum free space check is disabled, which makes
        // isExceededFreeDiskSpaceOnDatastore return false for every datastore.
        Integer minFreeSpace = null;
        JobOptions.FREE_SPACE_TYPE freeSpaceType = null;

        if (job.getJobOptions().isEnabledTargetStorageMinimumFreeSpaceCheck()) {
            minFreeSpace = job.getJobOptions().getTargetStorageMinimumFreeSpace();
            freeSpaceType = job.getJobOptions().getTargetStorageMinimumFreeSpaceType();
        }

        // This one ordered list is walked to collect disks, to choose the run type and to count
        // processed objects, so all three see the same objects.
        List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
        Map<String, List<VirtualDiskInfo>> vmDiskMap = new HashMap<>(); // key=datastore id, value=all VM hard disks on the datastore
        Map<String, Storage> datastoreMap = new HashMap<>(); //  key=datastore id, value=datastore

        collectDatastoreAndVirtualDiskMaps(orderedList, jobObjectToStep, datastoreMap, vmDiskMap);

        // RECOVERY_VMS is always treated as INITIAL, so for it only the allocation test runs and
        // the minimum free space option never applies; other types derive the run type from the
        // target VIDs.
        JOB_RUN_TYPE type = job.getType().equals(Job.TYPE.RECOVERY_VMS) ? JOB_RUN_TYPE.INITIAL : detectJobRunType(orderedList, jobObjectToStep);

        Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap = getFailedVirtualDisks(datastoreMap, vmDiskMap, type, minFreeSpace, freeSpaceType);

        // The failed map holds a key for every datastore checked, possibly with an empty list, so
        // this test passes whenever any datastore was collected; the VID set then decides which
        // VMs actually failed.
        if (MapUtils.isNotEmpty(failedVirtualDiskMap)) {
            Set<String> failedSourceVids = collectFailedSourceObjectVids(failedVirtualDiskMap);
            // Counts processed objects, VM or not, before updateExecutionStepState switches steps
            // to FAIL, because willBeProcessed would drop FAIL steps from a later count. Example:
            // 4 processed objects and 4 failed VIDs return true; 3 failed VIDs return false.
            int totalSourceObjects = getTotalSourceObjectsWillBeProcessed(orderedList, jobObjectToStep);
            updateExecutionStepState(failedSourceVids, jobObjectToStep);
            createAlarmFor(failedSourceVids, job);

            // check whether all VMs failed to run
            return failedSourceVids.size() == totalSourceObjects;
        }

        return false;
    }

    /**
     * Looks up each failed source VID among the step map's keys and replaces the matching entry
     * with a FAIL copy; a VID with no matching key changes nothing.
     */
    private void updateExecutionStepState(Set<String> failedSoVids, Map<String, ExecutionStepMetadata> jobObjectToStep) {
        failedSoVids.forEach(failedJoId -> {
            for (String soVid : jobObjectToStep.keySet()) {
                if (soVid.equals(failedJoId)) {
                    ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(soVid);
                    if (executionStepMetadata != null) {
                        jobObjectToStep.put(soVid, updateExecutionStepMetadata(executionStepMetadata));
                    }
                }
            }
        });
    }

    /**
     * Builds a new metadata object with the same step id, source info and priority but run type
     * FAIL, so willBeProcessed no longer counts that object.
     */
    private ExecutionStepMetadata updateExecutionStepMetadata(ExecutionStepMetadata executionStepMetadata) {
        return new ExecutionStepMetadata(executionStepMetadata.getExecutionStepId(), executionStepMetadata.getSrcInfo(), ExecutionStepMetadata.RUN_TYPE.FAIL, executionStepMetadata.getPriority());
    }

    /**
     * Flattens the per-datastore failures into the owning VMs' source VIDs; a VM with disks on
     * several failing datastores appears only once because a set is used.
     */
    private Set<String> collectFailedSourceObjectVids(Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap) {
        Set<String> failedSourceVids = new HashSet<>();
        for (String datastoreVid : failedVirtualDiskMap.keySet()) {
            List<VirtualDiskInfo> failedVirtualDisks = failedVirtualDiskMap.get(datastoreVid);
            for (VirtualDiskInfo failedVirtualDisk : failedVirtualDisks) {
                failedSourceVids.add(failedVirtualDisk.getSourceVid());
            }
        }
        return failedSourceVids;
    }

    /**
     * Raises one EventError227 alarm per failed VM, resolving its inventory item by source VID and
     * describing the current activity for the job's hypervisor type.
     */
    private void createAlarmFor(Set<String> sourceVids, Job job) {
        for (String sourceVid : sourceVids) {
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
            this.alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                    new EventError227(job, sourceItem,
                            eventRenderingService.describe(activity, job.getHvType(), sourceVid)));
        }
    }

    private Map<String, List<VirtualDiskInfo>> getFailedVirtualDisks(
            Map<String, Storage> datastoreMap,
            Map<String, List<VirtualDiskInfo>> virtualDiskMap,
            JOB_RUN_TYPE type,
            Integer minFreeSpace,
            JobOptions.FREE_SPACE_TYPE freeSpaceType) {

        Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap = new HashMap<>();
        // Both maps were filled together in collectDatastoreAndVirtualDiskMaps, so every datastore
        // key here also has a disk list.
        for (String datastoreVid : datastoreMap.keySet()) {
            Storage storage = datastoreMap.get(datastoreVid);
            List<VirtualDiskInfo> vmVirtualDisks = virtualDiskMap.get(datastoreVid);
            long datastoreFreeSpace = storage.getFreeSpace();
            long datastoreCapacity = storage.getCapacity();

            collectFailedVirtualDisks(datastoreVid, vmVirtualDisks, failedVirtualDiskMap, type, datastoreFreeSpace, datastoreCapacity, minFreeSpace, freeSpaceType);
        }
        return failedVirtualDiskMap;
    }

    /**
     * 1) Accumulate virtual disks allocated storages if current virtual disk to be created during run
     * 2) Compare accumulated virtual disk storage storage with datastore free space
     * 3) Compare used virtual disk storage storage with datastore free space according to min free space set on job options level
     */
    private void collectFailedVirtualDisks(String datastoreVid,
                                           List<VirtualDiskInfo> vmVirtualDisks,
                                           Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap,
                                           JOB_RUN_TYPE type,
                                           long datastoreFreeSpace,
                                           long datastoreCapacity,
                                           Integer minFreeSpace,
                                           JobOptions.FREE_SPACE_TYPE freeSpaceType) {

        // Used space is derived as capacity minus free and only feeds the minimum free space test;
        // the running remaining space starts from the current free space.
        long datastoreUsedSpace = datastoreCapacity - datastoreFreeSpace;
        long datastoreRemainingSpace = datastoreFreeSpace;
        // Every datastore gets an entry here, so callers see a key even when no disk on it failed.
        failedVirtualDiskMap.computeIfAbsent(datastoreVid, k -> new ArrayList<>());  // init virtual disk collection on failed map on demand

        // INCREMENTAL runs create no new disks, so only the minimum free space threshold is tested
        // against current usage; a failure marks all disks on the datastore.
        if (JOB_RUN_TYPE.INCREMENTAL == type) {
            if (isExceededFreeDiskSpaceOnDatastore(datastoreUsedSpace, datastoreCapacity, minFreeSpace, freeSpaceType)) {
                failedVirtualDiskMap.get(datastoreVid).addAll(vmVirtualDisks);
            }
        } else {
            // Only disks of VMs with no target yet consume space: their allocated KB times 1024 is
            // subtracted. Example: 100 GiB free and two initial 60 GiB disks (62914560 KB each)
            // leave -20 GiB, so the datastore fails.
            for (int i = 0; i < vmVirtualDisks.size(); i++) {
                VirtualDiskInfo virtualDiskInfo = vmVirtualDisks.get(i);
                if (virtualDiskInfo.isInitial()) {
                    datastoreRemainingSpace -= virtualDiskInfo.getAllocatedInKb() * 1024L;
                }
            }
            // A failing datastore fails every disk on it, initial or not; the threshold test is
            // added only for BOTH, so INITIAL skips it.
            if (hasNotEnoughRemainingSpaceOnDatastore(datastoreRemainingSpace) ||
                    (JOB_RUN_TYPE.BOTH == type && isExceededFreeDiskSpaceOnDatastore(datastoreUsedSpace, datastoreCapacity, minFreeSpace, freeSpaceType))) {
                failedVirtualDiskMap.get(datastoreVid).addAll(vmVirtualDisks);
            }
        }


    }

    private boolean hasNotEnoughRemainingSpaceOnDatastore(long datastoreRemainingSpace) {
        // Zero remaining space still counts as enough; only a shortfall below zero fails.
        return datastoreRemainingSpace < 0L;
    }

    /**
     * Checks whether used space exceeded given min free space
     *
     * @param datastoreUsedSpace  used datastore capacity
     * @param datastoreCapacity   total datastore capacity
     * @param minFreeSpace        min required free space
     * @param minFreeSpaceOptions min required free space type
     * @return true if given min free space exceeded
     */
    private boolean isExceededFreeDiskSpaceOnDatastore(long datastoreUsedSpace,
                                                       long datastoreCapacity,
                                                       Integer minFreeSpace,
                                                       JobOptions.FREE_SPACE_TYPE minFreeSpaceOptions) {
        // No configured threshold or type means the threshold is never exceeded; this is how a
        // disabled check is ignored.
        if (minFreeSpace == null || minFreeSpaceOptions == null)
            return false;

        long freeSpace = datastoreCapacity - datastoreUsedSpace;

        switch (minFreeSpaceOptions) {
            case PERCENT:
                // Compares NumberUtils.percent of free space over capacity with the configured
                // percentage; equal values pass.
                int percent = NumberUtils.percent(freeSpace, datastoreCapacity);
                return percent < minFreeSpace;
            case MB:
                // Free bytes are rounded to whole MB before comparing, so rounding can lift a
                // value up to the limit. Example: 5767168 bytes is 5.5 MB, rounds to 6 and passes
                // a 6 MB minimum.
                long freeSpaceInMb = Math.round(freeSpace / 1024f / 1024);
                return freeSpaceInMb < minFreeSpace;
            case GB:
                // The same rounding applies in GB: 1.5 GiB free rounds to 2 and passes a 2 GB
                // minimum, while 1.4 GiB rounds to 1 and fails it.
                long freeSpaceInGb = Math.round(freeSpace / 1024f / 1024 / 1024);
                return freeSpaceInGb < minFreeSpace;
            default:
                // Any other enum value throws, and run reports it as a failed action.
                throw new FeatureNotSupportedException("Unsupported free space type: " + minFreeSpaceOptions);
        }
    }

    private void collectDatastoreAndVirtualDiskMaps(List<SourceObject> sourceObjects,
                                                    Map<String, ExecutionStepMetadata> jobObjectToStep,
                                                    Map<String, Storage> datastoreMap,
                                                    Map<String, List<VirtualDiskInfo>> virtualDiskMap) {
        // Skips source objects whose step is not RUN, that are not VMs, or that have no component
        // mappings.
        for (SourceObject so : sourceObjects) {
            if (!willBeProcessed(jobObjectToStep, so))
                continue;
            if (!InventoryTypeService.isVm(so.getSourceVid()))
                continue;

            if (so.getComponentMappings() == null)
                continue;

            // Whether the VM is initial comes from its source object's blank target VID and is
            // copied onto each of its disks.
            boolean isInitial = StringUtils.isBlank(so.getTargetVid());
            String sourceVid = so.getSourceVid();
            Long joId = so.getId();

            for (ComponentMapping componentMapping : so.getComponentMappings()) {
                String targetVid = componentMapping.getTargetVid();
                // Mappings without a target are skipped; for virtual disk mappings the target VID
                // serves as the datastore key.
                if (targetVid == null) continue;
                if (InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())) {
                    // Each datastore is loaded from inventory once, on its first disk, and its
                    // disk list is created alongside, which keeps both maps' keys identical.
                    datastoreMap.computeIfAbsent(targetVid, k -> InventoryUtils.get(gr, targetVid));
                    virtualDiskMap.computeIfAbsent(targetVid, k -> new ArrayList<>());
                    VmVirtualDisk virtualDisk = InventoryUtils.get(gr, componentMapping.getSourceVid());

                    VirtualDiskInfo virtualDiskInfo = new VirtualDiskInfo(sourceVid, joId, virtualDisk.getAllocatedInKb(), isInitial);
                    virtualDiskMap.get(targetVid).add(virtualDiskInfo);
                }
            }

        }
    }

    private JOB_RUN_TYPE detectJobRunType(List<SourceObject> sourceObjects,
                                          Map<String, ExecutionStepMetadata> jobObjectToStep) {

        // Counts only RUN steps. With zero processed objects both counters stay 0 and the result
        // is INITIAL. Example: 3 processed objects with 1 blank target give BOTH.
        int initialJos = 0, allJos = 0;
        for (SourceObject so : sourceObjects) {
            if (!willBeProcessed(jobObjectToStep, so))
                continue;

            allJos++;
            if (StringUtils.isBlank(so.getTargetVid())) {
                initialJos++;
            }
        }
        return initialJos == allJos ? JOB_RUN_TYPE.INITIAL : initialJos == 0 ? JOB_RUN_TYPE.INCREMENTAL : JOB_RUN_TYPE.BOTH;
    }


    private int getTotalSourceObjectsWillBeProcessed(List<SourceObject> sourceObjects,
                                                     Map<String, ExecutionStepMetadata> jobObjectToStep) {

        int totalCount = 0;
        for (SourceObject so : sourceObjects) {
            if (!willBeProcessed(jobObjectToStep, so))
                continue;
            totalCount++;
        }
        return totalCount;
    }

    /**
     * A source object counts as processed only when its step, keyed by InventoryTypeService.toVid,
     * exists and has run type RUN; missing steps and FAIL steps are both excluded.
     */
    private boolean willBeProcessed(Map<String, ExecutionStepMetadata> jobObjectToStep, SourceObject so) {
        ExecutionStepMetadata metadata = jobObjectToStep.get(InventoryTypeService.toVid(so));
        return metadata != null && metadata.getRunType() == ExecutionStepMetadata.RUN_TYPE.RUN;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * One disk about to be placed on a datastore: the owning VM's source VID and job object id,
     * its allocated size in KB, and whether its VM has no target yet.
     */
    private static class VirtualDiskInfo {
        private String sourceVid;
        private Long joId;
        private long allocatedInKb;
        private boolean initial;

        public VirtualDiskInfo(String sourceVid, Long joId, long allocatedInKb, boolean initial) {
            this.sourceVid = sourceVid;
            this.joId = joId;
            this.allocatedInKb = allocatedInKb;
            this.initial = initial;
        }

        public String getSourceVid() {
            return sourceVid;
        }

        public Long getJoId() {
            return joId;
        }

        public long getAllocatedInKb() {
            return allocatedInKb;
        }

        public boolean isInitial() {
            return initial;
        }
    }
}
