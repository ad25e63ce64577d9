/*
 * Emulates the plugin job service's backup copies and machine backups against emulated
 * repositories and tape cartridges, reporting timed, partly random progress through the listeners
 * a caller passes in. doBackupCopy picks a path from the kinds of the job's source and target
 * storage: repository to repository, repository to tape, or tape to repository. Each path locks
 * its storage, reads the metadata, finds the source savepoint by identifier and appends it to the
 * target backup object unless one with the same creation time is already there. It then writes the
 * target metadata, reports progress and a finished state, and releases its locks in a finally
 * block. doVmBackup writes one file per disk under a shared repository lock, then adds the
 * savepoint under the exclusive lock; the repository emulator belongs to each instance, while the
 * tape calls and the two error counters are static.
 */
package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.TapeHint;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.aws.job.AwsEc2InstanceBackupFinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.hyperv.job.HypervVmBackupFinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.emulation.plugin.vmware.job.VmwareVmBackupFinishedJobStateInfoImpl;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Base for job service emulators: close and cleanup only report success, and the protected helpers
 * below carry the copy, backup, lookup and event-logging logic that subclasses can call.
 */
public abstract class AbstractJobEmulatorService implements JobService {

    /**
     * Kept as the constructor receives them; the same three services are also used to build
     * repositoryService.
     */
    protected final LogService              ls;
    protected final ProductMetadataService  pms;
    protected final LocalizationService     locs;
    /**
     * Built per instance by the constructor; every repository lock, metadata read and metadata
     * write in this class goes through it, while tape storage is reached through static
     * UniversalTapeServiceEmulator calls instead.
     */
    protected final UniversalRepositoryServiceEmulator repositoryService;

    /**
     * Taken from the log service's default logger; doVmBackup and the event holder installed by
     * logEventsWhenNoListener write to it, while close and cleanup print to standard output
     * instead.
     */
    protected final Logger log;

    public final static boolean BACKUP_COPY_JOB_LONG_RUN = false;
    public final static boolean BACKUP_COPY_JOB_FAIL_RUN = false;
    public final static boolean BACKUP_COPY_JOB_RANDOM_FAIL_RUN = false;
    /**
     * Read by every stop check of the backup-copy paths and passed into doFakeRun's progress
     * context; with false those checks are skipped and a stopped copy runs on to its finished
     * report.
     */
    public final static boolean BACKUP_COPY_JOB_ALLOW_STOP = true;
    /**
     * The number of loop steps doFakeDataCopy runs, each one wait and one DATA_COPY report, before
     * its finished report.
     */
    public final static int     DATA_COPY_FAKE_REPORT_COUNT = 8;

    /**
     * Builds this instance's own UniversalRepositoryServiceEmulator from the passed services, so
     * two emulator instances do not share that object; ls must not be null since the logger is
     * taken from it.
     */
    public AbstractJobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
        this.ls = ls;
        this.pms = pms;
        this.locs = locs;

        this.repositoryService = new UniversalRepositoryServiceEmulator(ls, pms, locs);

        this.log = ls.getDefaultLogger();
    }

    /**
     * Ignores the request, prints one line to standard output and returns success whatever the
     * request holds.
     */
    @Override
    public CallResult close(final CloseJobRequest request) throws GenericException {
        System.out.println("Emulator: job close done");
        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Like close, ignores the request and returns success; the custom states saved with the tape
     * emulator during repository-to-tape copies are not removed here.
     */
    @Override
    public CallResult cleanup(final CleanupJobRequest request) throws GenericException {
        System.out.println("Emulator: custom state cleanup done");

        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Static, so shared by every instance of every subclass; only the Vmware branch of
     * doBackupCopyRepoToTape reads and changes it, counting failures forced for one cartridge
     * barcode. With limitErrorCount 1 runs alternate: errorCount 0 fails and becomes 1, the next
     * run sees 1, resets it to 0 and goes on.
     */
    static int errorCount = 0;
    /**
     * Number of forced failures before a run on that barcode may go on; with 2 the counter goes 0
     * to 1 (fail), 1 to 2 (fail), then 2 equals the limit, resets to 0 and the third run proceeds.
     */
    static int limitErrorCount = 1;

    /**
     * Chooses the copy path from the runtime types of the job's source and target storage; a pair
     * matching none of the three, such as tape to tape, returns null rather than a result.
     */
    protected ExtendedCallResult doBackupCopy(final BackupCopyJob job,
                                              final JobProgressListener jobProgressListener,
                                              final JobCustomStateListener customStateListener,
                                              final JobStopListener jobStopListener,
                                              final PluginEventListener jobEventListener) {
        // A null storage on either side fails every instanceof test, so it also ends with the null
        // result.
        if (job.getSourceBackupDataStorage() instanceof PluginBackupRepository
                && job.getTargetBackupDataStorage() instanceof PluginBackupRepository) {
            return doBackupCopyRepoToRepo(job, jobProgressListener, customStateListener, jobStopListener, jobEventListener);
        } else if (job.getSourceBackupDataStorage() instanceof PluginBackupRepository
                && job.getTargetBackupDataStorage() instanceof PluginTapeBackupLocation) {
            return doBackupCopyRepoToTape(job, jobProgressListener, customStateListener, jobStopListener, jobEventListener);
        } else if (job.getSourceBackupDataStorage() instanceof PluginTapeBackupLocation
                && job.getTargetBackupDataStorage() instanceof PluginBackupRepository) {
            return doBackupCopyTapeToRepo(job, jobProgressListener, customStateListener, jobStopListener, jobEventListener);
        }

        return null;
    }

    /**
     * Copies one savepoint between two emulated repositories: both metadata reads come before any
     * lock, then the source is locked, the target too when it is another repository, and
     * detachment is checked while those locks are held. The per-kind helper then appends the
     * savepoint, writes the target metadata and runs the timed progress.
     */
    protected ExtendedCallResult doBackupCopyRepoToRepo(final BackupCopyJob job,
                                              final JobProgressListener jobProgressListener,
                                              final JobCustomStateListener customStateListener,
                                              final JobStopListener jobStopListener,
                                              final PluginEventListener jobEventListener) {
        // Each flag is set only once its lock is taken, so the finally block releases exactly the
        // locks this call holds, also on early returns and on the thrown
        // FeatureNotSupportedException.
        boolean sourceLocked = false;
        boolean targetLocked = false;

        // The casts cannot fail here because doBackupCopy only calls this method after both
        // instanceof tests passed.
        final PluginBackupRepository sourceBr = (PluginBackupRepository)job.getSourceBackupDataStorage();
        final PluginBackupRepository targetBr = (PluginBackupRepository)job.getTargetBackupDataStorage();

        try {
            // The second element of each triplet is the metadata file; null there is treated as
            // unreadable metadata, and the copy fails before anything is locked.
            final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> repoSourceInfo = repositoryService.getMetadata(sourceBr);
            final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> repoTargetInfo = repositoryService.getMetadata(targetBr);

            if (repoSourceInfo.getTwo() == null || repoTargetInfo.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // false asks for the shared lock, as in doVmBackup where false guards the data writes
            // and true the metadata update; a refused lock fails the copy with REASON.NONE.
            sourceLocked = repositoryService.lock(sourceBr, false);

            if (!sourceLocked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // Source and target can be the same repository; locking it once leaves targetLocked
            // false, so the finally block unlocks it only once.
            if (!sourceBr.getUuid().equals(targetBr.getUuid())) {
                targetLocked = repositoryService.lock(targetBr, false);

                if (!targetLocked) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }
            }

            // A detached source fails without an event, while a detached target also posts error6
            // with the target role through the job's event listener before failing.
            if (repositoryService.isDetached(sourceBr.getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            } else if (repositoryService.isDetached(targetBr.getUuid())) {
                // the target's folder is out of reach: the plugin tells that it cannot access the target repository
                jobEventListener.create(NotificationService.ID.error6, new Exception("cannot access the backup location of " + targetBr.getName()),
                        RoleHint.target()).post();
                return ExtendedCallResultImpl.failed(false, null);
            }

            // The parsed metadata of each side; its map is queried with the identifiers the job's
            // backup object infos carry.
            final BackupEmulatorMetadata sourceMetadata = repoSourceInfo.getOne();
            final BackupEmulatorMetadata targetMetadata = repoTargetInfo.getOne();

            final Map<String, AbstractPluginBackupObject> sourceMap = sourceMetadata.getMap();
            final Map<String, AbstractPluginBackupObject> targetMap = targetMetadata.getMap();

            final AbstractPluginBackupObject sourcePbo = sourceMap.get(job.getSourceBackupObject().getIdentifier());
            // Null when the job names no target object or the target metadata has no entry for it;
            // the helpers then create a new target object.
            AbstractPluginBackupObject targetPbo = job.getTargetBackupObject() == null ? null : targetMap.get(job.getTargetBackupObject().getIdentifier());

            // The source object must be in the source metadata; an unknown identifier fails the
            // copy with REASON.NONE before anything is written.
            if (sourcePbo == null) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // Only VMware, Hyper-V, AWS, Cloud Director and Proxmox VE objects are copied between
            // repositories. A Nutanix or other object throws FeatureNotSupportedException, and the
            // finally block still unlocks.
            if (sourcePbo instanceof VmwarePluginBackupObject) {
                // The helpers receive the target metadata read before locking and write it back
                // whole through updateRepo.
                return runBackupCopyForVmware(job, (VmwarePluginBackupObject)sourcePbo, targetPbo, targetMetadata, jobProgressListener, jobStopListener, customStateListener);
            } else if (sourcePbo instanceof HypervPluginBackupObject) {
                return runBackupCopyForHyperv(job, (HypervPluginBackupObject)sourcePbo, targetPbo, targetMetadata, jobProgressListener, jobStopListener, customStateListener);
            } else if (sourcePbo instanceof AwsPluginBackupObject) {
                return runBackupCopyForAws(job, (AwsPluginBackupObject)sourcePbo, targetPbo, targetMetadata, jobProgressListener, jobStopListener, customStateListener);
            } else if (sourcePbo instanceof VcloudPluginBackupObject) {
                // The constructor reference lets runBackupCopyOf make both the new target object
                // and the reported copy of the same kind as the source.
                return runBackupCopyOf(job, sourcePbo, targetPbo, VcloudPluginBackupObject::new, targetMetadata, jobProgressListener, jobStopListener, customStateListener);
            } else if (sourcePbo instanceof ProxmoxPluginBackupObject) {
                return runBackupCopyOf(job, sourcePbo, targetPbo, ProxmoxPluginBackupObject::new, targetMetadata, jobProgressListener, jobStopListener, customStateListener);
            } else {
                //if needed for other types, add handling for other types as well
                throw new FeatureNotSupportedException();
            }
        } finally {
            if (sourceLocked) {
                repositoryService.unlock(sourceBr, false);
            }
            if (targetLocked) {
                repositoryService.unlock(targetBr, false);
            }
        }
    }

    /**
     * Copies one savepoint from an emulated repository onto an emulated tape cartridge. The source
     * metadata is read before locking, the cartridge's after both locks are held; each object kind
     * then updates the cartridge metadata and reports timed progress. The Vmware kind also
     * emulates a full cartridge for listed barcodes and forced failures for one of them.
     */
    protected ExtendedCallResult doBackupCopyRepoToTape(final BackupCopyJob job,
                                                     final JobProgressListener jobProgressListener,
                                                     final JobCustomStateListener customStateListener,
                                                     final JobStopListener jobStopListener,
                                                     final PluginEventListener jobEventListener) {
        boolean sourceLocked = false;
        boolean targetLocked = false;

        final PluginBackupRepository sourceBr = (PluginBackupRepository)job.getSourceBackupDataStorage();
        final PluginTapeBackupLocation targetBl = (PluginTapeBackupLocation)job.getTargetBackupDataStorage();

        // notEnoughSpace is set by the barcode check in the Vmware branch; when true the copy ends
        // as an incomplete savepoint on this cartridge.
        boolean notEnoughSpace = false;
        boolean error = false;

        {
            PluginTapeBackupLocation location = targetBl;
            try {
            } catch (Throwable e) {}
        }

        try {
            // Only the source side comes from the repository emulator; the target's metadata is
            // read from the cartridge once both locks are held.
            final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> repoSourceInfo = repositoryService.getMetadata(sourceBr);

            if (repoSourceInfo.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            sourceLocked = repositoryService.lock(sourceBr, false);

            if (!sourceLocked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // Taken through the static tape emulator and paired with the static unlock in the
            // finally block; a refused lock fails with REASON.NONE.
            targetLocked = UniversalTapeServiceEmulator.lock(targetBl);

            if (!targetLocked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            if (repositoryService.isDetached(sourceBr.getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            final BackupEmulatorMetadata sourceMetadata = repoSourceInfo.getOne();
            UniversalTapeServiceEmulator.TapeCartridgeEmulator targetMetadata = null;

            // Any failure reading the cartridge metadata, checked or not, ends the copy with
            // failed(false, null), while the finally block still releases both locks.
            try {
                targetMetadata = UniversalTapeServiceEmulator.getMetadata(targetBl);
            } catch (Throwable t) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            final Map<String, AbstractPluginBackupObject> sourceMap = sourceMetadata.getMap();
            final Map<String, AbstractPluginBackupObject> targetMap = targetMetadata.getMap();

            final AbstractPluginBackupObject sourcePbo = sourceMap.get(job.getSourceBackupObject().getIdentifier());
            // Same lookup rule as the repository path: the target object comes from the cartridge
            // only when the job names one that the cartridge holds.
            AbstractPluginBackupObject targetPbo = job.getTargetBackupObject() == null ? null : targetMap.get(job.getTargetBackupObject().getIdentifier());

            if (sourcePbo == null) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // Vmware branch: unlike the other kinds here it keeps the job's target identifier,
            // sets savepoint chaining fields, and emulates full cartridges, forced failures and
            // continuing an incomplete savepoint on a later cartridge.
            if (sourcePbo instanceof VmwarePluginBackupObject) {
                final List<VmwarePluginSavepoint> savepoints;

                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    // A new target object starts with an empty list that later steps fill; it is
                    // registered in the cartridge metadata before the savepoint is chosen, so an
                    // unknown savepoint leaves it only in memory, unwritten.
                    targetPbo = new VmwarePluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated());

                    if (job.getTargetBackupObject() != null) {
                        // The job's target identifier is preferred to a random one, so a later run
                        // naming that identifier finds this object in the cartridge map.
                        targetPbo.setUuid(job.getTargetBackupObject().getIdentifier());
                    } else {
                        targetPbo.setUuid(UUID.randomUUID().toString());
                    }

                    targetMetadata.addOrUpdateBackupObject(targetPbo);
                } else {
                    // An existing target object is given the job's target identifier again, and
                    // the copied savepoint goes into its own savepoint list.
                    targetPbo.setUuid(job.getTargetBackupObject().getIdentifier());
                    savepoints = ((VmwarePluginBackupObject)targetPbo).getSavepoints();

                }

                VmwarePluginSavepoint spToCopy = null;

                // The savepoint copied is the first whose uuid equals the job's source savepoint
                // identifier; when none matches the copy fails with REASON.NONE.
                for (VmwarePluginSavepoint sourceSp : ((VmwarePluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                // Duplicates are judged by creation time, not uuid: a target savepoint created at
                // the same moment counts as already copied, so a rerun appends nothing but still
                // writes the metadata and reports success. Target savepoints need a non-null
                // creation time for this comparison.
                boolean addSp = true;

                //the savepoint can already exist on the target
                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                // The source's own savepoint object is changed and appended, so the in-memory
                // source metadata sees the new type, chaining and internal identifier too; the
                // source repository's metadata is not written back by this method.
                if (addSp) {
                    // FULL for a full-backup job, else INCREMENTAL; unlike the
                    // repository-to-repository helpers, the target storage type plays no part
                    // here.
                    spToCopy.setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
                    spToCopy.setPreviousSavepointUuid(job.getPreviousTargetSavepointIdentifier());
                    spToCopy.setInternalSavepointIdentifier(UUID.randomUUID().toString());
                    spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
                    savepoints.add(spToCopy);
                }

                // Emulates cartridge conditions from the target cartridge's barcode; an exception
                // while reading it, such as from a location without a cartridge, is swallowed and
                // leaves notEnoughSpace false and errorCount unchanged.
                try {
                    notEnoughSpace = false;
                    PluginTapeBackupLocation tapeLocation = targetBl;

                    // Barcodes in this list make the copy end as an incomplete savepoint on a full
                    // cartridge.
                    if ("77705".equals(tapeLocation.getCartridge().getBarcode())
                            || "77706".equals(tapeLocation.getCartridge().getBarcode())
                            || "77708".equals(tapeLocation.getCartridge().getBarcode())
                            || "IBM3207aaa".equals(tapeLocation.getCartridge().getBarcode())
                            || "QAIX440DE4aaa".equals(tapeLocation.getCartridge().getBarcode())
                    ) {
                        notEnoughSpace = true;
                    }

                    // This barcode also fails alternate runs through the static counters before
                    // the full-cartridge outcome; the failure returns before the cartridge
                    // metadata is written, so the savepoint appended above is not stored. Every
                    // other barcode resets errorCount to 0.
                    if ("77706".equals(tapeLocation.getCartridge().getBarcode())) {
                        if (errorCount != limitErrorCount) {
                            errorCount++;
                            new ExtendedCallResultImpl();
                            return ExtendedCallResultImpl.failed(true, null);
                        } else {
                            errorCount = 0;
                        }
                    } else {
                        errorCount = 0;
                    }
                } catch (Throwable t) {

                }

                // Every wait of this branch is 200 ms; a complete copy waits 26 times, about 5.2
                // seconds, before its finished report, and a full-cartridge copy 14 times, about
                // 2.8 seconds.
                final int waitPeriod = 200;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 50, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 500, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                // A random total between 100,000,000 and 200,000,000; the uncompressed figure is
                // fixed here at 1.5 times it, e.g. 140,000,000 gives 210,000,000, and does not
                // grow with later increments.
                Long totalCopied = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(totalCopied * 1.5);
                int progress = 1000;
                // reportCopyAndWait adds its random increment to its own copy of the value, so
                // each report shows this running total plus a fresh random amount, while
                // totalCopied itself grows only through the loop's additions.
                reportCopyAndWait(jobProgressListener, totalCopied, totalUncompressed, progress, waitPeriod);

                // Reports progress 1000 again, then up to 2000 in steps of 100: 11 reports, each
                // followed by a 200 ms wait.
                for (; progress <= 2000; progress += 100) {
                    totalCopied += (long)(100000000L * Math.random());

                    reportCopyAndWait(jobProgressListener, totalCopied, totalUncompressed, progress, waitPeriod);
                }

                // Checked only once after the first half of the progress; a stop here reports a
                // Vmware finished state STOPPED and returns before the cartridge metadata is
                // written.
                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new VmwareVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                // The job's custom state is loaded so that a run on a following cartridge can look
                // up what an earlier incomplete run saved under it.
                byte[] customStateBytes = job.getCustomState();
                UniversalTapeServiceEmulator.CustomStateEmulator customState = new UniversalTapeServiceEmulator.CustomStateEmulator();
                customState.setCustomState(customStateBytes);

                // Cleared first, so a savepoint carries false only from the full-cartridge path
                // and true only when an earlier incomplete one is completed.
                spToCopy.setLast(null);

                if (notEnoughSpace) {
                    String deviceId = null;
                    String driveId = null;
                    // A library location gives its library and drive; any other location is cast
                    // to a standalone drive whose uuid serves as both device and drive, so another
                    // location type throws ClassCastException out of the method after the finally
                    // block unlocks.
                    if (targetBl instanceof PluginTapeLibraryBackupLocation) {
                        deviceId = ((PluginTapeLibraryBackupLocation) targetBl).getLibrary().getUuid();
                        driveId = ((PluginTapeLibraryBackupLocation) targetBl).getDrive().getUuid();
                    } else {
                        deviceId = driveId = ((PluginTapeStandaloneDriveBackupLocation) targetBl).getDrive().getUuid();
                    }

                    // Posts error228 with the source role, the tape device, drive and cartridge,
                    // and a localized full-cartridge reason; the savepoint is still written below
                    // as an incomplete one.
                    jobEventListener.create(NotificationService.ID.error228,
                            new Hint[] {
                                    RoleHint.source(),
                                    TapeHint.of(deviceId, driveId, targetBl.getCartridge().getUuid()),
                                    LocalizedStringHint.of("services.tape.reason.cartridge.full") })
                            .post();

                    spToCopy.setLast(false); //backup incomplete but has at least full backup
                    // The savepoint uuid, encoded with the platform default charset, becomes the
                    // custom state under which the cartridge, target object and savepoint uuids
                    // are saved, so a later run carrying these bytes can restore both identifiers.
                    customStateBytes = spToCopy.getUuid().getBytes();
                    customState.setCustomState(customStateBytes);

                    UniversalTapeServiceEmulator.CustomStateEmulatorValue customStateValue = new UniversalTapeServiceEmulator.CustomStateEmulatorValue(
                            UniversalTapeServiceEmulator.getCartridgeUuid(targetBl), targetPbo.getUuid(), spToCopy.getUuid());
                    UniversalTapeServiceEmulator.saveCustomState(customState, customStateValue);

                    // Reported before the cartridge metadata write; when that write fails the
                    // listener has already received the new custom state.
                    customStateListener.report(customStateBytes);
                    try {
                        UniversalTapeServiceEmulator.updateRepo(targetBl, targetMetadata);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        return ExtendedCallResultImpl.failed(false, null);
                    }

                    // The finished report names a fresh object holding only this savepoint, with
                    // the target object's uuid and update time, flagged as an incomplete
                    // savepoint; the INCOMPLETE_BACKUP_WITH_FULL reason goes with the result.
                    final VmwarePluginBackupObject incompleteBoWithSingleSp =
                            (VmwarePluginBackupObject) new VmwarePluginBackupObject()
                                    .setSavepoints(CollectionUtils.arl(spToCopy))
                                    .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                    totalCopied += (long) (1E8 * Math.random());
                    jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(incompleteBoWithSingleSp,
                            totalCopied, totalUncompressed, new String[] { spToCopy.getUuid() }).setIncompleteSavepoint(true));

                    new ExtendedCallResultImpl();
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL);
                }

                // A target object whose only savepoint is this one, on a cartridge that reports a
                // previous uuid, is treated as continuing an incomplete copy. Example: a run on a
                // full cartridge saved target object X and savepoint S; the next run, carrying
                // those custom state bytes, renames its fresh object to X and the savepoint to S
                // and marks it last.
                if (savepoints.size() == 1 && StringUtils.isNotEmpty(targetBl.getCartridge().getPreviousUuid())) {
                    //restore the backup object and savepoint identifiers saved with the custom state
                    UniversalTapeServiceEmulator.CustomStateEmulatorValue customStateValue = UniversalTapeServiceEmulator.getByCustomState(customState);

                    // Without a saved value under this custom state the new identifiers stay and
                    // the savepoint's last flag stays null.
                    if (customStateValue != null) {
                        targetPbo.setUuid(customStateValue.getBoUuid());
                        spToCopy.setUuid(customStateValue.getSpUuid());

                        //completes the earlier incomplete savepoint
                        spToCopy.setLast(true);
                    }
                }

                try {
                    // Writes the cartridge metadata with the appended savepoint before the second
                    // half of the progress, so a stop after this point leaves it stored.
                    UniversalTapeServiceEmulator.updateRepo(targetBl, targetMetadata);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return ExtendedCallResultImpl.failed(false, null);
                }

                // 3000 to 8000 in steps of 500 gives another 11 reports and waits.
                progress = 3000;
                for (; progress <= 8000; progress += 500) {
                    totalCopied += (long)(100000000L * Math.random());

                    reportCopyAndWait(jobProgressListener, totalCopied, totalUncompressed, progress, waitPeriod);
                }

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new VmwareVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                totalCopied += (long)(100000000L * Math.random());
                // Progress 9000 is the last unfinished report before the finished state.
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(totalCopied, totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                // Only the copied savepoint is reported, in a new object with the target's uuid
                // and last update time, not the whole target object.
                final VmwarePluginBackupObject boWithSingleSp =
                        (VmwarePluginBackupObject) new VmwarePluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                totalCopied += (long)(100000000L * Math.random());
                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                                                                                  totalCopied, totalUncompressed, new String[] { spToCopy.getUuid() }));
            } else if (sourcePbo instanceof AwsPluginBackupObject) {
                final List<AwsPluginSavepoint> savepoints;

                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    targetPbo = new AwsPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setUuid(UUID.randomUUID().toString());

                    targetMetadata.addOrUpdateBackupObject(targetPbo);
                } else {
                    savepoints = ((AwsPluginBackupObject)targetPbo).getSavepoints();
                }

                AwsPluginSavepoint spToCopy = null;

                for (AwsPluginSavepoint sourceSp : ((AwsPluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                boolean addSp = true;

                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                if (addSp) {
                    spToCopy.setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
                    savepoints.add(spToCopy);
                }

                try {
                    UniversalTapeServiceEmulator.updateRepo(targetBl, targetMetadata);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return ExtendedCallResultImpl.failed(false, null);
                }

                // The random total is fixed for this run; each of the three reports repeats it,
                // and with 3000 ms waits the branch takes about nine seconds.
                Long total = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(total * 1.5);

                final int waitPeriod = 3000;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 50, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                // A stop is checked after the first and second waits, not after the third; a stop
                // reports an AwsEc2InstanceBackupFinishedJobStateInfoImpl with STOPPED.
                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                final AwsPluginBackupObject boWithSingleSp =
                        (AwsPluginBackupObject) new AwsPluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                        total, totalUncompressed, new String[] { spToCopy.getUuid() }));
            } else if (sourcePbo instanceof HypervPluginBackupObject) {
                final List<HypervPluginSavepoint> savepoints;

                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    targetPbo = new HypervPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setUuid(UUID.randomUUID().toString());

                    targetMetadata.addOrUpdateBackupObject(targetPbo);
                } else {
                    savepoints = ((HypervPluginBackupObject)targetPbo).getSavepoints();
                }

                HypervPluginSavepoint spToCopy = null;

                for (HypervPluginSavepoint sourceSp : ((HypervPluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                boolean addSp = true;

                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                if (addSp) {
                    spToCopy.setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
                    savepoints.add(spToCopy);
                }

                try {
                    UniversalTapeServiceEmulator.updateRepo(targetBl, targetMetadata);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return ExtendedCallResultImpl.failed(false, null);
                }

                Long total = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(total * 1.5);

                final int waitPeriod = 3000;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 50, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                final HypervPluginBackupObject boWithSingleSp =
                        (HypervPluginBackupObject) new HypervPluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                        total, totalUncompressed, new String[] { spToCopy.getUuid() }));
            } else if (sourcePbo instanceof NutanixPluginBackupObject) {
                final List<NutanixPluginSavepoint> savepoints;

                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    targetPbo = new NutanixPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setUuid(UUID.randomUUID().toString());

                    targetMetadata.addOrUpdateBackupObject(targetPbo);
                } else {
                    savepoints = ((NutanixPluginBackupObject)targetPbo).getSavepoints();
                }

                NutanixPluginSavepoint spToCopy = null;

                for (NutanixPluginSavepoint sourceSp : ((NutanixPluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                boolean addSp = true;

                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                if (addSp) {
                    spToCopy.setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
                    savepoints.add(spToCopy);
                }

                try {
                    UniversalTapeServiceEmulator.updateRepo(targetBl, targetMetadata);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return ExtendedCallResultImpl.failed(false, null);
                }

                Long total = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(total * 1.5);

                final int waitPeriod = 3000;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 50, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                final NutanixPluginBackupObject boWithSingleSp =
                        (NutanixPluginBackupObject) new NutanixPluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid())
                                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);

                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                        total, totalUncompressed, new String[] { spToCopy.getUuid() }));
            } else {
                // A source object of any other kind throws FeatureNotSupportedException before
                // anything is written; the finally block still unlocks.
                throw new FeatureNotSupportedException();
            }

            // Reached at the successful end of every branch; the Vmware full-cartridge path
            // returns earlier, having reported the savepoint uuid as custom state instead.
            customStateListener.report(new byte[]{10, 11});

            return ExtendedCallResultImpl.succeeded();
        } finally {
            if (sourceLocked) {
                repositoryService.unlock(sourceBr, false);
            }
            if (targetLocked) {
                UniversalTapeServiceEmulator.unlock(targetBl);
            }
        }
    }

    /**
     * Copies one savepoint from an emulated tape cartridge into an emulated repository. The
     * cartridge metadata is read before locking and the repository's after both locks; the
     * repository metadata is written before the timed progress, so a later stop leaves the copied
     * savepoint in the repository.
     */
    protected ExtendedCallResult doBackupCopyTapeToRepo(final BackupCopyJob job,
                                                        final JobProgressListener jobProgressListener,
                                                        final JobCustomStateListener customStateListener,
                                                        final JobStopListener jobStopListener,
                                                        final PluginEventListener jobEventListener) {
        boolean sourceLocked = false;
        boolean targetLocked = false;

        // sourceBr holds the tape location and targetBl the repository, whatever the names
        // suggest.
        final PluginTapeBackupLocation sourceBr = (PluginTapeBackupLocation)job.getSourceBackupDataStorage();
        final PluginBackupRepository targetBl = (PluginBackupRepository)job.getTargetBackupDataStorage();

        try {
            UniversalTapeServiceEmulator.TapeCartridgeEmulator sourceMetadata = null;

            try {
                sourceMetadata = UniversalTapeServiceEmulator.getMetadata(sourceBr);
            } catch (Throwable t) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            sourceLocked = UniversalTapeServiceEmulator.lock(sourceBr);

            if (!sourceLocked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            targetLocked = repositoryService.lock(targetBl, false);

            if (!targetLocked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // Read after locking, unlike the repository-to-repository path, so the metadata
            // changed here is the one current under the lock.
            final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> repoTargetInfo = repositoryService.getMetadata(targetBl);

            if (repoTargetInfo.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            if (repositoryService.isDetached(targetBl.getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            final BackupEmulatorMetadata targetMetadata = repoTargetInfo.getOne();

            final Map<String, AbstractPluginBackupObject> sourceMap = sourceMetadata.getMap();
            final Map<String, AbstractPluginBackupObject> targetMap = targetMetadata.getMap();

            final AbstractPluginBackupObject sourcePbo = sourceMap.get(job.getSourceBackupObject().getIdentifier());
            AbstractPluginBackupObject targetPbo = job.getTargetBackupObject() == null ? null : targetMap.get(job.getTargetBackupObject().getIdentifier());

            if (sourcePbo == null) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            if (sourcePbo instanceof VmwarePluginBackupObject) {
                final List<VmwarePluginSavepoint> savepoints;

                // A new Vmware target object gets a random uuid here; the Aws, Hyperv and Nutanix
                // branches below reuse the source object's uuid instead.
                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    targetPbo = new VmwarePluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setUuid(UUID.randomUUID().toString());

                    // Repository metadata takes new objects through addOrUpdateObject, whereas the
                    // cartridge metadata of the repository-to-tape path uses
                    // addOrUpdateBackupObject.
                    targetMetadata.addOrUpdateObject(targetPbo);
                } else {
                    savepoints = ((VmwarePluginBackupObject)targetPbo).getSavepoints();
                }

                VmwarePluginSavepoint spToCopy = null;

                for (VmwarePluginSavepoint sourceSp : ((VmwarePluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                boolean addSp = true;

                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                // An appended savepoint gets a fresh random uuid and the job's source savepoint
                // metadata; its type, last flag and creation time stay as read from the cartridge.
                if (addSp) {
                    spToCopy.setUuid(UUID.randomUUID().toString());

                    spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
                    savepoints.add(spToCopy);
                }

                // A refused write fails the copy before any progress is reported.
                RepositoryResponse result = repositoryService.updateRepo(targetBl, targetMetadata);
                if (!result.isSuccess()) {
                    return ExtendedCallResultImpl.failed(false, null);
                }

                // 200 ms per wait; one report at 500, then progress 1000 twice and up to 2900 in
                // steps of 100, 21 DATA_COPY reports in all before the 3000 report.
                final int waitPeriod = 200;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 500, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                Long totalCopied = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(totalCopied * 1.5);
                int progress = 1000;
                reportCopyAndWait(jobProgressListener, totalCopied, totalUncompressed, progress, waitPeriod);

                for (; progress < 3000; progress += 100) {
                    totalCopied += (long)(100000000L * Math.random());

                    reportCopyAndWait(jobProgressListener, totalCopied, totalUncompressed, progress, waitPeriod);
                }

                // A stop waits one more period before reporting a Vmware finished state STOPPED;
                // the repository metadata already holds the savepoint.
                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    Utils.sleepPeacefully(waitPeriod);
                    jobProgressListener.report(new VmwareVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(totalCopied, totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    Utils.sleepPeacefully(waitPeriod);
                    jobProgressListener.report(new VmwareVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                final VmwarePluginBackupObject boWithSingleSp =
                        (VmwarePluginBackupObject) new VmwarePluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                // A savepoint of UNKNOWN type, or one whose last flag is false, as the
                // repository-to-tape path sets for a full cartridge, ends as an incomplete copy; a
                // null last flag counts as complete.
                if (spToCopy.getType() == RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN
                        || spToCopy.getLast() != null && !spToCopy.getLast()) {

                    //NO MATTER WHAT WAS COPIED, IF IT IS NOT LAST SAVEPOINT, THEN IT IS NOT COMPLETED BACKUP
                    //ALTHOUGH IT MIGHT BE INCOMPLETE SAVEPOINT ITSELF - IF NOT ENOUGH SPACE IN TARGET TAPE

                    final VmwarePluginBackupObject incompleteBoWithSingleSp =
                            (VmwarePluginBackupObject) new VmwarePluginBackupObject()
                                    .setSavepoints(CollectionUtils.arl(spToCopy))
                                    .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                    // Reports the incomplete savepoint and returns INCOMPLETE_BACKUP_WITH_FULL,
                    // without the fixed custom state that a complete copy reports at the end.
                    jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(incompleteBoWithSingleSp, totalCopied,
                                                                                                 totalUncompressed, new String[] { spToCopy.getUuid() }).setIncompleteSavepoint(true));

                    new ExtendedCallResultImpl();
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL);
                } else {
                    // The complete path adds 11 reports from 3000 to 8000, one at 9000, then the
                    // finished state with the single-savepoint object.
                    progress = 3000;
                    for (; progress <= 8000; progress += 500) {
                        totalCopied += (long)(100000000L * Math.random());

                        reportCopyAndWait(jobProgressListener, totalCopied, totalUncompressed, progress, waitPeriod);
                    }

                    totalCopied += (long)(100000000L * Math.random());
                    jobProgressListener.report(new UnfinishedJobStateInfoImpl(totalCopied, totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                    Utils.sleepPeacefully(waitPeriod);

                    totalCopied += (long)(100000000L * Math.random());
                    jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                                                                                                 totalCopied, totalUncompressed, new String[] { spToCopy.getUuid() }));
                }
            } else if (sourcePbo instanceof AwsPluginBackupObject) {
                final List<AwsPluginSavepoint> savepoints;

                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    targetPbo = new AwsPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setUuid(sourcePbo.getUuid());

                    targetMetadata.addOrUpdateObject(targetPbo);
                } else {
                    savepoints = ((AwsPluginBackupObject)targetPbo).getSavepoints();
                }

                AwsPluginSavepoint spToCopy = null;

                for (AwsPluginSavepoint sourceSp : ((AwsPluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                boolean addSp = true;

                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                if (addSp) {
                    spToCopy.setUuid(UUID.randomUUID().toString());
                    spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
                    savepoints.add(spToCopy);
                }

                RepositoryResponse result = repositoryService.updateRepo(targetBl, targetMetadata);
                if (!result.isSuccess()) {
                    return ExtendedCallResultImpl.failed(false, null);
                }

                Long total = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(total * 1.5);

                final int waitPeriod = 3000;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 50, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                final AwsPluginBackupObject boWithSingleSp =
                        (AwsPluginBackupObject) new AwsPluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                        total, totalUncompressed, new String[] { spToCopy.getUuid() }));

            } else if (sourcePbo instanceof HypervPluginBackupObject) {
                final List<HypervPluginSavepoint> savepoints;

                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    targetPbo = new HypervPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setUuid(sourcePbo.getUuid());

                    targetMetadata.addOrUpdateObject(targetPbo);
                } else {
                    savepoints = ((HypervPluginBackupObject)targetPbo).getSavepoints();
                }

                HypervPluginSavepoint spToCopy = null;

                for (HypervPluginSavepoint sourceSp : ((HypervPluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                boolean addSp = true;

                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                if (addSp) {
                    spToCopy.setUuid(UUID.randomUUID().toString());
                    spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
                    savepoints.add(spToCopy);
                }

                RepositoryResponse result = repositoryService.updateRepo(targetBl, targetMetadata);
                if (!result.isSuccess()) {
                    return ExtendedCallResultImpl.failed(false, null);
                }
                Long total = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(total * 1.5);

                final int waitPeriod = 3000;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 50, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                final HypervPluginBackupObject boWithSingleSp =
                        (HypervPluginBackupObject) new HypervPluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                        total, totalUncompressed, new String[] { spToCopy.getUuid() }));
            } else if (sourcePbo instanceof NutanixPluginBackupObject) {
                final List<NutanixPluginSavepoint> savepoints;

                if (targetPbo == null) {
                    savepoints = new ArrayList<>();
                    targetPbo = new NutanixPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setUuid(sourcePbo.getUuid());

                    targetMetadata.addOrUpdateObject(targetPbo);
                } else {
                    savepoints = ((NutanixPluginBackupObject)targetPbo).getSavepoints();
                }

                NutanixPluginSavepoint spToCopy = null;

                for (NutanixPluginSavepoint sourceSp : ((NutanixPluginBackupObject)sourcePbo).getSavepoints()) {
                    if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                        spToCopy = sourceSp;
                        break;
                    }
                }

                if (spToCopy == null) {
                    return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
                }

                boolean addSp = true;

                for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
                    if (ps.getCreated().equals(spToCopy.getCreated())) {
                        addSp = false;
                        break;
                    }
                }

                if (addSp) {
                    spToCopy.setUuid(UUID.randomUUID().toString());
                    spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
                    savepoints.add(spToCopy);
                }

                RepositoryResponse result = repositoryService.updateRepo(targetBl, targetMetadata);
                if (!result.isSuccess()) {
                    return ExtendedCallResultImpl.failed(false, null);
                }

                Long total = 100000000L + (long)(100000000L * Math.random());
                Long totalUncompressed = (long)(total * 1.5);

                final int waitPeriod = 3000;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 50, Job.JobState.RUNNING, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total,
                        totalUncompressed, 9000, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitPeriod);

                final NutanixPluginBackupObject boWithSingleSp =
                        (NutanixPluginBackupObject) new NutanixPluginBackupObject()
                                .setSavepoints(CollectionUtils.arl(spToCopy))
                                .setLastUpdated(targetPbo.getLastUpdated()).setUuid(targetPbo.getUuid());

                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                                                                                  total, totalUncompressed, new String[] { spToCopy.getUuid() }));
            } else {
                throw new FeatureNotSupportedException();
            }

            // Complete copies of every kind end by reporting this fixed two-byte custom state.
            customStateListener.report(new byte[]{10, 11});

            return ExtendedCallResultImpl.succeeded();
        } finally {
            if (sourceLocked) {
                UniversalTapeServiceEmulator.unlock(sourceBr);
            }
            if (targetLocked) {
                repositoryService.unlock(targetBl, false);
            }
        }
    }

    /**
     * A new target object of a repo-to-repo copy takes the identifier the job names for it (a backup moved between
     * members of a federated repository keeps its uuid on every member), else a random uuid.
     */
    private static String newTargetBackupUuid(final BackupCopyJob job) {
        // A target object whose identifier is null also falls back to a random uuid; e.g. a job
        // naming target "A" yields "A", a job naming none yields a new UUID string.
        return job.getTargetBackupObject() != null && job.getTargetBackupObject().getIdentifier() != null
                ? job.getTargetBackupObject().getIdentifier() : UUID.randomUUID().toString();
    }

    /**
     * Repository-to-repository copy of a Vmware backup object: makes the target object on first
     * use, appends the source savepoint under a fresh uuid unless one with the same creation time
     * exists, writes the target metadata and hands a single-savepoint copy to doFakeRun.
     */
    private ExtendedCallResult runBackupCopyForVmware(final BackupCopyJob job,
                                                      final VmwarePluginBackupObject sourcePbo,
                                                      final AbstractPluginBackupObject existingTargetPbo,
                                                      final BackupEmulatorMetadata targetMetadata,
                                                      final JobProgressListener jobProgressListener,
                                                      final JobStopListener jobStopListener,
                                                      final JobCustomStateListener customStateListener) {
        AbstractPluginBackupObject targetPbo = existingTargetPbo;
        final PluginBackupRepository sourceBr = (PluginBackupRepository)job.getSourceBackupDataStorage();
        final PluginBackupRepository targetBr = (PluginBackupRepository)job.getTargetBackupDataStorage();

        final List<VmwarePluginSavepoint> savepoints;

        if (targetPbo == null) {
            savepoints = new ArrayList<>();
            // A new target object copies the source's last update and consumed size, takes the
            // job's target identifier when there is one, and is registered in the target metadata
            // before the savepoint is chosen.
            targetPbo = new VmwarePluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setConsumedSize(sourcePbo.getConsumedSize()).setUuid(newTargetBackupUuid(job));
            targetPbo.setSourceType(sourcePbo.getSourceType());
            targetMetadata.addOrUpdateObject(targetPbo);
        } else {
            // An existing target object's own list receives the savepoint, so the written metadata
            // holds it.
            savepoints = ((VmwarePluginBackupObject)targetPbo).getSavepoints();
        }

        VmwarePluginSavepoint spToCopy = null;

        for (VmwarePluginSavepoint sourceSp : sourcePbo.getSavepoints()) {
            if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                spToCopy = sourceSp;
                break;
            }
        }

        if (spToCopy == null) {
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }

        boolean addSp = true;

        // Same creation-time duplicate rule; a duplicate skips the append, but the metadata is
        // still written and the source savepoint, under its source uuid, is what gets reported.
        for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
            if (ps.getCreated().equals(spToCopy.getCreated())) {
                addSp = false;
                break;
            }
        }

        if (addSp) {
            // The appended savepoint is the source's own object changed in place; the source
            // repository's metadata is not written, so only the in-memory source metadata sees the
            // new uuid.
            spToCopy.setUuid(UUID.randomUUID().toString());
            // INCREMENTAL only when the target repository is not forever-incremental and the job
            // is not full; e.g. an incremental job into a FOREVER_INCREMENTAL repository gives
            // FULL, and a full job always gives FULL.
            spToCopy.setType(targetBr.getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup()
                                     ? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL);
            spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
            savepoints.add(spToCopy);
        }


        // Written before the timed run, so a stop during doFakeRun leaves the copied savepoint in
        // the target metadata.
        final RepositoryResponse result = repositoryService.updateRepo(targetBr, targetMetadata);
        if (!result.isSuccess()) {
            return ExtendedCallResultImpl.failed(false, null);
        }

        // The reported object is new and holds only the copied savepoint, with the target object's
        // uuid, last update and consumed size.
        return doFakeRun(new VmwarePluginBackupObject()
                                 .setSavepoints(CollectionUtils.arl(spToCopy))
                                 .setLastUpdated(targetPbo.getLastUpdated()).setConsumedSize(targetPbo.getConsumedSize()).setUuid(targetPbo.getUuid()),
                         jobProgressListener, jobStopListener, customStateListener);
    }

    /**
     * Hyperv counterpart of runBackupCopyForVmware, with the same creation, duplicate, uuid and
     * type rules and the same write-then-run order.
     */
    private ExtendedCallResult runBackupCopyForHyperv(final BackupCopyJob job,
                                                      final HypervPluginBackupObject sourcePbo,
                                                      final AbstractPluginBackupObject existingTargetPbo,
                                                      final BackupEmulatorMetadata targetMetadata,
                                                      final JobProgressListener jobProgressListener,
                                                      final JobStopListener jobStopListener,
                                                      final JobCustomStateListener customStateListener) {

        AbstractPluginBackupObject targetPbo = existingTargetPbo;
        final PluginBackupRepository sourceBr = (PluginBackupRepository)job.getSourceBackupDataStorage();
        final PluginBackupRepository targetBr = (PluginBackupRepository)job.getTargetBackupDataStorage();

        final List<HypervPluginSavepoint> savepoints;

        if (targetPbo == null) {
            savepoints = new ArrayList<>();
            targetPbo = new HypervPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setConsumedSize(sourcePbo.getConsumedSize()).setUuid(newTargetBackupUuid(job));
            targetPbo.setSourceType(sourcePbo.getSourceType());
            targetMetadata.addOrUpdateObject(targetPbo);
        } else {
            savepoints = ((HypervPluginBackupObject)targetPbo).getSavepoints();
        }

        HypervPluginSavepoint spToCopy = null;

        for (HypervPluginSavepoint sourceSp : sourcePbo.getSavepoints()) {
            if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                spToCopy = sourceSp;
                break;
            }
        }

        if (spToCopy == null) {
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }

        boolean addSp = true;

        for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
            if (ps.getCreated().equals(spToCopy.getCreated())) {
                addSp = false;
                break;
            }
        }

        if (addSp) {
            spToCopy.setUuid(UUID.randomUUID().toString());
            spToCopy.setType(targetBr.getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup()
                                     ? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL);
            spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
            savepoints.add(spToCopy);
        }

        final RepositoryResponse result = repositoryService.updateRepo(targetBr, targetMetadata);

        if (!result.isSuccess()) {
            return ExtendedCallResultImpl.failed(false, null);
        }

        return doFakeRun(new HypervPluginBackupObject()
                                 .setSavepoints(CollectionUtils.arl(spToCopy))
                                 .setLastUpdated(targetPbo.getLastUpdated()).setConsumedSize(targetPbo.getConsumedSize()).setUuid(targetPbo.getUuid()),
                         jobProgressListener, jobStopListener, customStateListener);
    }


    /**
     * Aws counterpart of runBackupCopyForVmware, with the same creation, duplicate, uuid and type
     * rules and the same write-then-run order.
     */
    private ExtendedCallResult runBackupCopyForAws(final BackupCopyJob job,
                                                      final AwsPluginBackupObject sourcePbo,
                                                      final AbstractPluginBackupObject existingTargetPbo,
                                                      final BackupEmulatorMetadata targetMetadata,
                                                      final JobProgressListener jobProgressListener,
                                                      final JobStopListener jobStopListener,
                                                      final JobCustomStateListener customStateListener) {

        AbstractPluginBackupObject targetPbo = existingTargetPbo;
        final PluginBackupRepository sourceBr = (PluginBackupRepository)job.getSourceBackupDataStorage();
        final PluginBackupRepository targetBr = (PluginBackupRepository)job.getTargetBackupDataStorage();

        final List<AwsPluginSavepoint> savepoints;

        if (targetPbo == null) {
            savepoints = new ArrayList<>();
            targetPbo = new AwsPluginBackupObject().setSavepoints(savepoints).setLastUpdated(sourcePbo.getLastUpdated()).setConsumedSize(sourcePbo.getConsumedSize()).setUuid(newTargetBackupUuid(job));
            targetPbo.setSourceType(sourcePbo.getSourceType());
            targetMetadata.addOrUpdateObject(targetPbo);
        } else {
            savepoints = ((AwsPluginBackupObject)targetPbo).getSavepoints();
        }

        AwsPluginSavepoint spToCopy = null;

        for (AwsPluginSavepoint sourceSp : sourcePbo.getSavepoints()) {
            if (sourceSp.getUuid().equals(job.getSourceSavepointIdentifier())) {
                spToCopy = sourceSp;
                break;
            }
        }

        if (spToCopy == null) {
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }

        boolean addSp = true;

        for (AbstractPluginSavepoint ps : targetPbo.getSavepoints()) {
            if (ps.getCreated().equals(spToCopy.getCreated())) {
                addSp = false;
                break;
            }
        }

        if (addSp) {
            spToCopy.setUuid(UUID.randomUUID().toString());
            spToCopy.setType(targetBr.getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup()
                                     ? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL);
            spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());

            savepoints.add(spToCopy);
        }

        final RepositoryResponse result = repositoryService.updateRepo(targetBr, targetMetadata);

        if (!result.isSuccess()) {
            return ExtendedCallResultImpl.failed(false, null);
        }

        return doFakeRun(new AwsPluginBackupObject()
                                 .setSavepoints(CollectionUtils.arl(spToCopy))
                                 .setLastUpdated(targetPbo.getLastUpdated()).setConsumedSize(targetPbo.getConsumedSize()).setUuid(targetPbo.getUuid()),
                         jobProgressListener, jobStopListener, customStateListener);
    }

    /**
     * Cloud Director and Proxmox VE counterpart of runBackupCopyForVmware (a vApp's, a VM's or a machine's backup), with
     * the same UUID, type and duplicate rules; newPbo makes a backup object of the source's kind.
     */
    @SuppressWarnings("unchecked")
    private <S extends AbstractPluginSavepoint> ExtendedCallResult runBackupCopyOf(final BackupCopyJob job, final AbstractPluginBackupObject sourcePbo,
            final AbstractPluginBackupObject existingTargetPbo, final Supplier<AbstractPluginBackupObject> newPbo, final BackupEmulatorMetadata targetMetadata,
            final JobProgressListener jobProgressListener, final JobStopListener jobStopListener, final JobCustomStateListener customStateListener) {
        // Only the target repository is needed here, for its storage type in the savepoint type
        // rule and for the metadata write.
        final PluginBackupRepository targetBr = (PluginBackupRepository)job.getTargetBackupDataStorage();
        AbstractPluginBackupObject targetPbo = existingTargetPbo;
        if (targetPbo == null) {
            // An object fresh from newPbo must have a savepoint list that accepts additions, since
            // the savepoint is added to it below and to the reported copy.
            targetPbo = newPbo.get().setLastUpdated(sourcePbo.getLastUpdated()).setConsumedSize(sourcePbo.getConsumedSize())
                    .setUuid(newTargetBackupUuid(job)).setSourceType(sourcePbo.getSourceType());
            targetMetadata.addOrUpdateObject(targetPbo);
        }
        // The cast to S is unchecked: S is inferred at the call site, and the savepoint is only
        // used through AbstractPluginSavepoint methods and list additions here.
        final S spToCopy = (S) sourcePbo.getSavepoints().stream()
                .filter(sp -> sp.getUuid().equals(job.getSourceSavepointIdentifier())).findFirst().orElse(null);
        if (spToCopy == null) {
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
        // noneMatch over an empty list is true, so a new target object always receives the
        // savepoint.
        if (targetPbo.getSavepoints().stream().noneMatch(ps -> ps.getCreated().equals(spToCopy.getCreated()))) {
            spToCopy.setUuid(UUID.randomUUID().toString());
            spToCopy.setType(targetBr.getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup()
                                     ? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL);
            spToCopy.setSourceItemMetadata(job.getSourceSavepointMetadata());
            ((List<S>) targetPbo.getSavepoints()).add(spToCopy);
        }
        // A failed write returns failed(false, null) before any progress is reported.
        if (!repositoryService.updateRepo(targetBr, targetMetadata).isSuccess()) {
            return ExtendedCallResultImpl.failed(false, null);
        }
        // newPbo is called a second time to build the reported copy that holds only the savepoint.
        final AbstractPluginBackupObject copied = newPbo.get().setLastUpdated(targetPbo.getLastUpdated()).setConsumedSize(targetPbo.getConsumedSize())
                .setUuid(targetPbo.getUuid());
        ((List<S>) copied.getSavepoints()).add(spToCopy);
        return doFakeRun(copied, jobProgressListener, jobStopListener, customStateListener);
    }

    /**
     * Emulates the run after the metadata is written: RUNNING reports at 0, 300 and 1000 over two
     * seconds, then doFakeDataCopy's DATA_COPY steps and finished report, then the custom state.
     */
    private ExtendedCallResult doFakeRun(final AbstractPluginBackupObject boWithSingleSp,
                                         final JobProgressListener jobProgressListener,
                                         final JobStopListener jobStopListener,
                                         final JobCustomStateListener customStateListener) {
        int progress = 0;
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, progress, Job.JobState.RUNNING, ""));
        Utils.sleepPeacefully(500);

        progress = 300;
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, progress, Job.JobState.RUNNING, ""));
        Utils.sleepPeacefully(500);

        progress = 1000;
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, progress, Job.JobState.RUNNING, ""));
        Utils.sleepPeacefully(1000);

        // The data-copy context starts at progress 1000 with the class's stop flag, the value
        // 1000, DATA_COPY_FAKE_REPORT_COUNT and the caller's listeners.
        final DataCopyProgressContext context = new DataCopyProgressContext(BACKUP_COPY_JOB_ALLOW_STOP,
                1000, DATA_COPY_FAKE_REPORT_COUNT,
                progress, jobProgressListener,
                jobStopListener);

        doFakeDataCopy(context, boWithSingleSp);

        // doFakeDataCopy returns without a finished report when it sees a stop, and this check
        // then reports STOPPED; a stop arriving after its finished report also ends here as
        // stopped, though the finished state was already sent.
        if (BACKUP_COPY_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
            jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return ExtendedCallResultImpl.stopped();
        }

        // The same fixed two-byte custom state that the tape paths report on success.
        customStateListener.report(new byte[]{10, 11});

        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Runs getReportCount steps; a stop seen before or after a step's wait leaves the method
     * before the finished report.
     */
    private void doFakeDataCopy(final DataCopyProgressContext context, final AbstractPluginBackupObject boWithSingleSp) {
        for (int i = 0; i < context.getReportCount(); i++) {
            if (context.isAllowStop() && context.getJobStopListener().isStopped()) {
                return;
            }

            Utils.sleepPeacefully(context.getReportRateMs());

            if (context.isAllowStop() && context.getJobStopListener().isStopped()) {
                return;
            }

            // The report reads progress and byte totals from the context after increaseProgress,
            // so the totals come from the context, not from the copied savepoint.
            context.increaseProgress();

            context.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(context.getTotalBytesCopied(), context.getTotalBytesCopiedUncompressed(), context.getProgress(), Job.JobState.DATA_COPY, ""));
        }

        // getFirst needs at least one savepoint and throws NoSuchElementException on an empty
        // list; the callers in this class pass an object holding the copied savepoint.
        final String spUuid = boWithSingleSp.getSavepoints().getFirst().getUuid();

        context.getJobProgressListener().report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp,
                context.getTotalBytesCopied(), context.getTotalBytesCopiedUncompressed(), new String[] { spUuid } ));
    }


    /**
     * Gives the object a random consumed size between 100,000,000 and 200,000,000, but only in an
     * INCREMENTAL_WITH_FULL_BACKUPS repository; in any other the value is left as it is.
     */
    protected void addConsumedSize(final AbstractPluginBackupObject bo, final PluginBackupRepository pbr) {
        if (isIncrementalWithFulls(pbr)) {
            Long total = 100000000L + (long)(100000000L * Math.random());
            bo.setConsumedSize(total);
        }
    }

    /**
     * Savepoint counterpart; doVmBackup falls back to the copied byte count when this leaves the
     * size null.
     */
    protected void addConsumedSize(final AbstractPluginSavepoint sp, final PluginBackupRepository pbr) {
        if (isIncrementalWithFulls(pbr)) {
            Long total = 100000000L + (long)(100000000L * Math.random());
            sp.setConsumedSize(total);
        }
    }

    /**
     * A repository of any other storage type, or with a null type, gives false.
     */
    protected boolean isIncrementalWithFulls(final PluginBackupRepository pbr) {
        return pbr.getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
    }

    /**
     * totalCopied is a parameter, so the random increment shows only in this one report and does
     * not reach the caller; totalUncompressed is reported unchanged.
     */
    private void reportCopyAndWait(final JobProgressListener jobProgressListener, long totalCopied, long totalUncompressed, final int progress, final int waitPeriod) {
        totalCopied += (long)(100000000L * Math.random());
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(totalCopied, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
        Utils.sleepPeacefully(waitPeriod);
    }

    /**
     * Wait between the disks of an emulated machine backup.
     */
    static final int VM_BACKUP_DISK_WAIT_MS = 300;

    /**
     * A machine backup, whatever plugin job it comes from: the machine, its disks, the target repository and the
     * backup object of earlier runs (null before the first one).
     */
    public record VmBackup(String jobName, PluginBackupRepository repository, JobObjectInfo targetBackupObject,
            String vmIdentifier, String vmName, List<PboDisk> disks, boolean fullBackup, byte[] vmMetadata) {
    }

    /**
     * The plugin's own kinds of backup object and savepoint, and its final report of a backup.
     */
    protected interface VmBackupKind {
        /**
         * Must return an object whose savepoint list accepts additions, since doVmBackup adds the
         * new savepoint to two such objects.
         */
        AbstractPluginBackupObject newBackupObject();

        /**
         * doVmBackup sets the uuid, name, creation time, type, chaining, metadata and disks on the
         * result afterwards, so values set here for those fields are overwritten.
         */
        AbstractPluginSavepoint newSavepoint(String vmIdentifier);

        /**
         * Called with a null object and an empty uuid array on every failure and stop, with a
         * reason text; on success with the single-savepoint object, the new savepoint uuid and a
         * null reason.
         */
        JobStateInfo finished(Job.JobState state, AbstractPluginBackupObject boWithNewSavepoint, long copied,
                String[] savepointUuids, String reason);
    }

    /**
     * Backs a machine up into an emulated repository: each disk's data is written as a file of the repository folder
     * (data/&lt;backup object&gt;/&lt;savepoint&gt;/) under a shared lock of the repository, then, under its exclusive
     * lock, the savepoint is added to the machine's backup object (made on the first run) in the repository metadata,
     * so the repository lists it and a recovery finds it. The savepoint is full on the first run, for a full backup
     * and in a forever-incremental repository, else incremental. Each disk's file names the change tracking state
     * (the savepoint) the job read the changes since, or that it read the disk whole. A stopped run removes the data it
     * wrote and adds no savepoint.
     */
    protected ExtendedCallResult doVmBackup(final VmBackup backup, final VmBackupKind kind, final JobProgressListener progress,
            final JobCustomStateListener customState, final JobStopListener stop, final PluginEventListener events) {
        // No request means no savepoint metadata listener, no encryption information, and disk
        // files that record a whole read.
        return doVmBackup(backup, kind, progress, customState, stop, events, null);
    }

    /**
     * As above; a request handing a savepoint metadata listener has the new savepoint's metadata reported through it
     * (its backup encryption information added), as a plugin does, and the savepoint keeps what the listener gives back.
     */
    @SuppressWarnings("unchecked")
    protected ExtendedCallResult doVmBackup(final VmBackup backup, final VmBackupKind kind, final JobProgressListener progress,
            final JobCustomStateListener customState, final JobStopListener stop, final PluginEventListener events,
            final ExecuteJobRequest request) {
        // Logs the machine and the repository name, null when there is no repository, before any
        // check.
        log.info("Emulator: backup of " + backup.vmName() + " (" + backup.vmIdentifier() + ") into "
                + (backup.repository() == null ? null : backup.repository().getName()));
        // Progress 100 RUNNING is reported before any check, so even an immediate failure first
        // shows a started job.
        progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
        // A null machine identifier posts error18 for the source and fails without touching the
        // repository.
        if (backup.vmIdentifier() == null) {
            events.create(NotificationService.ID.error18, RoleHint.source(), LocalizedStringHint.of("common.error.empty.value", "sourceVm")).post();
            progress.report(kind.finished(Job.JobState.FAILED, null, 0L, new String[0], "no source machine"));
            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }
        // A null or detached repository posts error18 for the target; both early failures use
        // failed(false, ...), while the later ones use failed(true, ...).
        if (backup.repository() == null || repositoryService.isDetached(backup.repository())) {
            events.create(NotificationService.ID.error18, RoleHint.target(), LocalizedStringHint.of("common.error.empty.value", "targetBackupRepository")).post();
            progress.report(kind.finished(Job.JobState.FAILED, null, 0L, new String[0], "the target repository is not attached"));
            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }
        // Read before locking only to find the known backup object and the metadata file's folder;
        // the metadata is read again under the exclusive lock before it is changed.
        final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = repositoryService.getMetadata(backup.repository());
        if (info.getTwo() == null) {
            progress.report(kind.finished(Job.JobState.FAILED, null, 0L, new String[0], info.getThree().getErrorMessage()));
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
        // A known object is reused only when the job names it and the repository holds it;
        // otherwise a new random uuid names the backup object made below.
        final AbstractPluginBackupObject known = backup.targetBackupObject() == null ? null
                : info.getOne().getMap().get(backup.targetBackupObject().getIdentifier());
        final String boUuid = known != null ? known.getUuid() : UUID.randomUUID().toString();
        final String spUuid = UUID.randomUUID().toString();
        // Copied, so changes to the caller's list cannot alter the loop; a null list gives a
        // backup with no disk files.
        final List<PboDisk> disks = backup.disks() == null ? new ArrayList<>() : new ArrayList<>(backup.disks());
        // Data goes to <metadata folder>/data/<backup object uuid>/<savepoint uuid>, e.g.
        // data/X/S/disk0_scsi0_0.img for object X and savepoint S; a fresh savepoint uuid per run
        // keeps the runs' files apart.
        final File dataFolder = new File(new File(new File(info.getTwo().getParentFile(), "data"), boUuid), spUuid);
        boolean locked = false;
        boolean exclusive = false;
        try {
            // the disks' data, while the repository is in shared use
            if (!(locked = repositoryService.lock(backup.repository(), false))) {
                progress.report(kind.finished(Job.JobState.FAILED, null, 0L, new String[0], "the target repository is locked"));
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            long copied = 0;
            // Runs one pass more than there are disks so that a stop is also checked after the
            // last disk; with no disks the single pass only checks for a stop.
            for (int i = 0; i <= disks.size(); i++) {
                if (stop.isStopped()) {
                    // A stop removes every file this run wrote and reports STOPPED with the bytes
                    // counted so far; no savepoint is added.
                    org.apache.commons.io.FileUtils.deleteQuietly(dataFolder);
                    progress.report(kind.finished(Job.JobState.STOPPED, null, copied, new String[0], "Stop signal was received."));
                    return ExtendedCallResultImpl.stopped();
                }
                if (i == disks.size()) {
                    break;
                }
                final PboDisk disk = disks.get(i);
                // Characters other than letters, digits, dot, underscore and hyphen in the disk
                // identifier become underscores, and a null identifier becomes "null"; e.g. disk 0
                // with identifier "scsi0:0" writes disk0_scsi0_0.img.
                final File data = new File(dataFolder, "disk" + i + "_" + String.valueOf(disk.getIdentifier()).replaceAll("[^A-Za-z0-9._-]", "_") + ".img");
                // The file records the machine, disk and savepoint and, under changedSince, the
                // job's custom state decoded as UTF-8 when the request's job is stateful and has
                // one, else that the disk was read whole.
                org.apache.commons.io.FileUtils.writeStringToFile(data, "EMULATED DISK DATA\nvm=" + backup.vmIdentifier()
                        + "\nidentifier=" + disk.getIdentifier() + "\nname=" + disk.getName() + "\ncapacityKb=" + disk.getCapacityKb()
                        + "\nsavepoint=" + spUuid + "\nchangedSince=" + (request != null && request.getJob() instanceof StatefulJob stateful
                        && stateful.getCustomState() != null ? new String(stateful.getCustomState(), java.nio.charset.StandardCharsets.UTF_8)
                        : "none (read whole)") + "\n", java.nio.charset.StandardCharsets.UTF_8);
                // Counts the disk's capacity in bytes, capacityKb times 1024, or the written
                // file's length when the capacity is null; e.g. 1,048,576 KB counts 1,073,741,824.
                copied += disk.getCapacityKb() == null ? data.length() : disk.getCapacityKb() * 1024;
                Utils.sleepPeacefully(VM_BACKUP_DISK_WAIT_MS);
                // Progress climbs from 1000 to 9000 by integer division: four disks report 3000,
                // 5000, 7000 and 9000; the uncompressed figure is 1.5 times the copied count.
                progress.report(new UnfinishedJobStateInfoImpl(copied, (long) (copied * 1.5), 1000 + 8000 * (i + 1) / disks.size(),
                        Job.JobState.DATA_COPY, ""));
            }
            // The shared lock is released before the exclusive one is requested, and locked is
            // cleared so the finally block does not release it again.
            repositoryService.unlock(backup.repository(), false);
            locked = false;

            // the savepoint, read-modify-write of the metadata under the exclusive lock
            if (!(exclusive = repositoryService.lock(backup.repository(), true))) {
                org.apache.commons.io.FileUtils.deleteQuietly(dataFolder);
                progress.report(kind.finished(Job.JobState.FAILED, null, copied, new String[0], "the target repository is locked"));
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            // Re-read under the exclusive lock so the savepoint is added to the current metadata,
            // not to the copy read before the data phase.
            final BackupEmulatorMetadata metadata = repositoryService.getMetadata(backup.repository()).getOne();
            final DateTime now = DateTime.now();
            // Looked up again here: when the object has left the metadata since the first read, a
            // new one is made under the same uuid.
            AbstractPluginBackupObject bo = metadata.getMap().get(boUuid);
            if (bo == null) {
                bo = kind.newBackupObject();
                bo.setUuid(boUuid);
                bo.setName(backup.vmName());
                // Only an object whose kind sets no source type gets VM_BACKUP.
                if (bo.getSourceType() == null) {
                    bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                }
                addConsumedSize(bo, backup.repository());
            }
            final List<AbstractPluginSavepoint> savepoints = (List<AbstractPluginSavepoint>) bo.getSavepoints();
            // The previous savepoint is the last entry of the object's list; it chains the new one
            // and decides between full and incremental.
            final AbstractPluginSavepoint previous = savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
            // When the job carries backup encryption information, its backup id is set to this
            // backup object's uuid before the savepoint metadata is reported.
            if (request != null && request.getJob() instanceof BackupEncryptionJob encrypted && encrypted.getBackupEncryptionInfo() != null) {
                // the plugin names the backup it encrypted in the encryption information it reports for the point
                encrypted.getBackupEncryptionInfo().setBackupId(boUuid);
            }
            final AbstractPluginSavepoint sp = kind.newSavepoint(backup.vmIdentifier());
            // Full on the first savepoint, for a full backup or in a FOREVER_INCREMENTAL
            // repository, else incremental. The machine metadata is stored as given unless the
            // request has a savepoint metadata listener and a stateful job; then the listener gets
            // it as a UTF-8 string, empty when null, and its answer is stored.
            sp.setUuid(spUuid)
                    .setName(backup.vmName())
                    .setCreated(now)
                    .setType(previous == null || backup.fullBackup()
                            || backup.repository().getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL
                            ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                    .setPreviousSavepointUuid(previous == null ? null : previous.getUuid())
                    .setSourceItemMetadata(request == null || request.getJobSavepointMetadataListener() == null
                            || !(request.getJob() instanceof StatefulJob job) ? backup.vmMetadata()
                            : request.getJobSavepointMetadataListener().updateBackupEncryptionInfo(job, backup.vmMetadata() == null ? ""
                            : new String(backup.vmMetadata(), java.nio.charset.StandardCharsets.UTF_8)))
                    .setVirtualDisks(disks);
            // A random consumed size in an INCREMENTAL_WITH_FULL_BACKUPS repository; otherwise,
            // unless the kind's savepoint already had one, the copied byte count.
            addConsumedSize(sp, backup.repository());
            if (sp.getConsumedSize() == null) {
                sp.setConsumedSize(copied);
            }
            savepoints.add(sp);
            bo.setLastUpdated(now);
            metadata.addOrUpdateObject(bo);
            // A failed write removes the data files and fails the run; the savepoint added in
            // memory is not stored.
            final RepositoryResponse updated = repositoryService.updateRepo(backup.repository(), metadata);
            if (!updated.isSuccess()) {
                org.apache.commons.io.FileUtils.deleteQuietly(dataFolder);
                progress.report(kind.finished(Job.JobState.FAILED, null, copied, new String[0], "cannot update the repository"));
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            // The savepoint uuid in UTF-8 is this run's custom state; a later run whose stateful
            // job carries it writes it as changedSince in its disk files.
            customState.report(spUuid.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The finished report carries a new object with the backup object's identity and only
            // the new savepoint.
            final AbstractPluginBackupObject boWithSingleSp = kind.newBackupObject();
            boWithSingleSp.setUuid(bo.getUuid());
            boWithSingleSp.setName(bo.getName());
            boWithSingleSp.setLastUpdated(bo.getLastUpdated());
            boWithSingleSp.setConsumedSize(bo.getConsumedSize());
            boWithSingleSp.setSourceType(bo.getSourceType());
            ((List<AbstractPluginSavepoint>) boWithSingleSp.getSavepoints()).add(sp);
            log.info("Emulator: " + backup.vmName() + " backed up as savepoint " + spUuid + " of " + boUuid);
            progress.report(kind.finished(Job.JobState.SUCCEEDED, boWithSingleSp, copied, new String[] {spUuid}, null));
            return ExtendedCallResultImpl.succeeded();
        } catch (Throwable t) {
            log.error("Emulator: backup of " + backup.vmName() + " failed", t);
            org.apache.commons.io.FileUtils.deleteQuietly(dataFolder);
            events.create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t), RoleHint.target()).post();
            progress.report(kind.finished(Job.JobState.FAILED, null, 0L, new String[0], t.getMessage()));
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (locked) {
                repositoryService.unlock(backup.repository(), false);
            }
            if (exclusive) {
                repositoryService.unlock(backup.repository(), true);
            }
        }
    }

    /**
     * Reports an emulated data copy in the given number of steps, one each waitMs; -1 when stopped.
     */
    protected static long copy(final JobProgressListener progress, final JobStopListener stop, final int steps, final int waitMs) {
        // A random total between 100,000,000 and 200,000,000 reached in equal shares: with 4 steps
        // and a total of 120,000,000 the reports show 30, 60, 90 and 120 million at progress 3000,
        // 5000, 7000 and 9000.
        final long total = 100_000_000L + (long) (100_000_000L * Math.random());
        long copied = 0;
        for (int i = 1; i <= steps; i++) {
            // The stop check comes before each wait, and a stop returns -1 with no further report;
            // zero steps returns 0 without reporting.
            if (stop.isStopped()) {
                return -1;
            }
            Utils.sleepPeacefully(waitMs);
            copied = total * i / steps;
            progress.report(new UnfinishedJobStateInfoImpl(copied, (long) (copied * 1.5), 1000 + 8000 * i / steps,
                    Job.JobState.DATA_COPY, ""));
        }
        return copied;
    }

    /**
     * The savepoint of the backup object in the (attached) repository's metadata, null when it has none such.
     */
    protected AbstractPluginSavepoint findSavepoint(final PluginBackupRepository repository, final String backupObjectUuid,
            final String savepointUuid) {
        // A null or detached repository, or unreadable metadata, throws IllegalStateException, so
        // a null result means only that the object or savepoint is absent.
        if (repository == null || repositoryService.isDetached(repository)) {
            throw new IllegalStateException("no attached source repository");
        }
        final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = repositoryService.getMetadata(repository);
        if (info.getTwo() == null) {
            throw new IllegalStateException(info.getThree().getErrorMessage());
        }
        final AbstractPluginBackupObject bo = info.getOne().getMap().get(backupObjectUuid);
        if (bo != null) {
            for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
                // Savepoints without a uuid are skipped, and a null savepointUuid matches none.
                if (sp.getUuid() != null && sp.getUuid().equals(savepointUuid)) {
                    return sp;
                }
            }
        }
        return null;
    }

    /**
     * The savepoint of a recovery from tape: read from the cartridge of the location (the cartridge folder's
     * metadata), looked up in the given backup object, else in every object of the cartridge; null when the
     * cartridge does not hold it. A location that is no tape location, or a drive without a cartridge, throws.
     */
    protected AbstractPluginSavepoint findTapeSavepoint(final Object location, final String backupObjectUuid,
            final String savepointUuid) throws Exception {
        // Any other location type, null included, throws IllegalStateException naming the
        // location.
        if (!(location instanceof PluginTapeBackupLocation tape)) {
            throw new IllegalStateException("no tape location to read from: " + location);
        }
        final Map<String, AbstractPluginBackupObject> objects = UniversalTapeServiceEmulator.getMetadata(tape).getMap();
        // A null or unknown backupObjectUuid widens the search to every object on the cartridge,
        // and the first savepoint with the uuid in the map's iteration order is returned.
        final List<AbstractPluginBackupObject> candidates = backupObjectUuid != null && objects.containsKey(backupObjectUuid)
                ? List.of(objects.get(backupObjectUuid)) : List.copyOf(objects.values());
        for (AbstractPluginBackupObject bo : candidates) {
            for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
                if (sp.getUuid() != null && sp.getUuid().equals(savepointUuid)) {
                    return sp;
                }
            }
        }
        return null;
    }

    /**
     * The events of a job run without an event listener (a run step that hands none) are logged instead of posted.
     */
    protected void logEventsWhenNoListener(final ExecuteJobRequest request) {
        // A request that already has an event listener keeps it; otherwise one is installed on the
        // request that turns each posted event into a warning in this class's log.
        if (request.getJobEventListener() != null) {
            return;
        }
        request.setJobEventListener(new PluginEventListener() {
            @Override
            public PluginEventHolder create(final NotificationService.ID id, final Hint... hints) {
                // The variant without an exception delegates with a null exception, so both
                // variants build the same kind of holder.
                return create(id, null, hints);
            }

            @Override
            public PluginEventHolder create(final NotificationService.ID id, final Exception exception, final Hint... hints) {
                return new PluginEventHolder() {
                    @Override
                    public NotificationService.ID getId() {
                        return id;
                    }

                    @Override
                    public NotificationService.SEVERITY getSeverity() {
                        // The holder has no severity or instance; only its id and post carry
                        // meaning.
                        return null;
                    }

                    @Override
                    public Object getInstance() {
                        return null;
                    }

                    @Override
                    public void post() {
                        // Logs the event id, the name of the request's job as it is when posting,
                        // and the exception's message when there is one; hints are not logged.
                        log.warn("Emulator: event " + id + " of job " + (request.getJob() == null ? null : request.getJob().getName())
                                + (exception == null ? "" : ": " + exception.getMessage()));
                    }
                };
            }

            @Override
            public void post(final PluginEventHolder holder) {
                // Posting through the listener just posts the holder, so the warning is logged
                // either way.
                holder.post();
            }
        });
    }
}
