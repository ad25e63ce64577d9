package com.company.product.services.job.management.core;

import com.company.product.services.job.management.core.call.MergeJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The slots of the changes asked for while a job runs: a save of the job (the latest one wins)
 * and merges of jobs, parked until the run ends; the post run of the job (ApplySaveSlot,
 * ApplyMergeJobSlot) takes them and applies them.
 */
@Service
public class JobSlotService {

    private final Map<Long, SaveJobRequest> saveSlots = new HashMap<>();

    private final List<MergeJobRequest> mergeSlots = new ArrayList<>();

    /**
     * Parks a save of the job; it replaces a save parked before.
     */
    public synchronized void parkSave(Long jobId, SaveJobRequest request) {
        saveSlots.put(jobId, request);
    }

    /**
     * Takes out the save parked for the job, null when there is none.
     */
    public synchronized SaveJobRequest takeSave(Long jobId) {
        return saveSlots.remove(jobId);
    }

    public synchronized void parkMerge(MergeJobRequest request) {
        mergeSlots.add(request);
    }

    /**
     * Takes out the merges parked that involve the job (as source or target).
     */
    public synchronized List<MergeJobRequest> takeMerges(Long jobId) {
        List<MergeJobRequest> result = new ArrayList<>();
        for (Iterator<MergeJobRequest> it = mergeSlots.iterator(); it.hasNext(); ) {
            MergeJobRequest request = it.next();
            if (jobId.equals(request.getSourceJobId()) || jobId.equals(request.getTargetJobId())) {
                result.add(request);
                it.remove();
            }
        }
        return result;
    }
}
