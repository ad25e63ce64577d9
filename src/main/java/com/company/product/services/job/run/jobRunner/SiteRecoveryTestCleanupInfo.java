package com.company.product.services.job.run.jobRunner;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a site recovery test run leaves behind for its cleanup: the protective snapshot kept per
 * target VM, the real-time replication jobs put into test mode (by source vid) and the real-time
 * replication job objects whose journal disks must be attached again. Actions of parallel items
 * write to it, so every access is synchronized.
 */
public class SiteRecoveryTestCleanupInfo {

    private final Map<String, String> protectiveSnapshots = new HashMap<>();
    private final Map<String, Job> rtrJobsBySourceVid = new LinkedHashMap<>();
    private final Map<JobObject, List<String>> rtrJobObjectJournalDisks = new LinkedHashMap<>();

    /**
     * @return the protective snapshot kept for the target VM, or null
     */
    public synchronized String getProtectiveSnapshot(String targetVid) {
        return protectiveSnapshots.get(targetVid);
    }

    public synchronized void accountProtectiveSnapshot(String targetVid, String snapshotId) {
        protectiveSnapshots.put(targetVid, snapshotId);
    }

    public synchronized Map<String, String> getProtectiveSnapshots() {
        return Collections.unmodifiableMap(new HashMap<>(protectiveSnapshots));
    }

    /**
     * A real-time replication job whose running step for the source vid was put into test mode.
     */
    public synchronized void accountRtrJob(String sourceVid, Job job) {
        rtrJobsBySourceVid.put(sourceVid, job);
    }

    public synchronized Map<String, Job> getRtrJobs() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(rtrJobsBySourceVid));
    }

    /**
     * A real-time replication job object whose journal disks were detached for the test.
     */
    public synchronized void accountRtrJobObject(JobObject jobObject, List<String> journalDiskPaths) {
        rtrJobObjectJournalDisks.put(jobObject, journalDiskPaths);
    }

    public synchronized Map<JobObject, List<String>> getRtrJobObjects() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(rtrJobObjectJournalDisks));
    }
}
