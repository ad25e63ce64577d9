/*
 * Refreshes the storages a job uses, once in the main run and again in the post run.
 * collectUsedStorages gathers the vids of target storages, of storage targets in component
 * mappings and, in the main run only, of source backups' repositories, along with the count of job
 * objects that have no target vid. The main run keeps that count on the instance; the post run
 * compares it with the new count and checks for renamed backup objects to decide whether
 * repositories need a full discovery. Backup repositories go through backup discovery, other
 * storages through the hypervisor refresh, and tape targets or missing items are skipped.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.JobHasAzurePageBlobRepositoryAlarm;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * run and postRun share emptyTargetVidCountInitial, so the comparison is only meaningful when both
 * are called on the same prototype instance.
 */
@Scope("prototype")
@Component(RefreshStorageInfo.BEAN_NAME)
public class RefreshStorageInfo extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {
    public static final String BEAN_NAME = "RefreshStorageInfo";
    @Autowired
    private BackupService backupService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    /**
     * Set by the main run and read by the post run; if no main run happened on this instance it
     * stays 0. Example: 2 objects without a target before and 0 after gives a mismatch and a full
     * discovery.
     */
    private int emptyTargetVidCountInitial;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return doRefresh(request.getContext(), false);
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return doRefresh(request.getContext(), true);
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    private RunJobActionResponse doRefresh(JobRunContext jobRunContext, boolean postJobRun) {
        try {
            final var job = jobRunContext.getJob();
            final var response = collectUsedStorages(job, postJobRun);
            final var storageVidList = response.getTwo();

            boolean hasBackupObjectNameChanged = false;
            // Only the main run records the count; the post run instead checks whether any backup
            // object's name differs from its last savepoint.
            if (!postJobRun) {
                this.emptyTargetVidCountInitial = response.getOne();
            } else {
                hasBackupObjectNameChanged = hasAnyBackupObjectNameChanged(job);
            }

            boolean hasAzurePageBlobRepoAlarm = false;
            for (final var storageVid : storageVidList) {
                // Only the main run honours a stop; the post run always walks every storage.
                if (!postJobRun && jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    final Identifiable storage = InventoryUtils.get(gr, storageVid);
                    if (storage == null || storage instanceof TargetTapeBackupStorage) {
                        continue;
                    }
                    if (storage instanceof BackupRepository repository) {
                        // Raised at most once per main run, for the first Azure page blob
                        // repository met, after earlier alarms of that kind on the job are
                        // dismissed.
                        var shouldThrowAzurePageBlobRepoAlarm = repository.isAzurePageBlobRepository() && !hasAzurePageBlobRepoAlarm && !postJobRun;
                        if (shouldThrowAzurePageBlobRepoAlarm) {
                            alerter.dismissAlarmsWithName(job, JobHasAzurePageBlobRepositoryAlarm.class);
                            alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobHasAzurePageBlobRepositoryAlarm(job, storage.getName()));
                            hasAzurePageBlobRepoAlarm = true;
                        }
                        // The current count of objects without a target vid is passed so the post
                        // run can compare it with the count saved in the main run.
                        runRepositoryRefresh(repository, postJobRun, response.getOne(), hasBackupObjectNameChanged, Boolean.TRUE.equals(job.getJobOptions().getSendReports()));
                    } else {
                        runOtherStorageRefresh((Storage) storage);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures are reported, but the action still returns succeeded, so a storage refresh
            // problem never fails the job.
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * Chooses the discovery kind: a full synchronous discovery only in the post run when a name
     * changed or the count differs, an asynchronous refresh in a post run with no job report, and
     * a synchronous refresh otherwise, which covers every main run.
     */
    private void runRepositoryRefresh(BackupRepository storage, boolean postJobRun, Integer emptyTargetVidCount, boolean hasBackupObjectNameChanged, boolean willSendJobReport) throws BackupServiceException {
        boolean doFullDiscovery = false;
        if (postJobRun) {
            // The int field is compared with the unboxed Integer, so values compare numerically;
            // for example 3 before and 1 after means full discovery.
            doFullDiscovery = hasBackupObjectNameChanged || (this.emptyTargetVidCountInitial != emptyTargetVidCount);
        }
        DiscoverBackupRepositoryRequest request;
        if (doFullDiscovery) {
            // Space reclaim is interrupted first when its state allows; if the interrupt fails,
            // the error is reported and discovery still goes ahead.
            if (storage.getStateInfo().canBeInterrupted()) {
                try {
                    var interruptSpaceReclaimRequest = new InterruptSpaceReclaimRequest()
                            .setBr(storage)
                            .setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
                    backupService.interruptSpaceReclaim(interruptSpaceReclaimRequest);
                } catch (BackupServiceException e) {
                    alerter.error(e);
                }
            }
            request = DiscoverBackupRepositoryRequest.buildSilentSyncFull(storage);
        } else if (postJobRun && !willSendJobReport) {
            request = DiscoverBackupRepositoryRequest.buildSilentAsyncRefresh(storage);
        } else {
            request = DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(storage);
        }
        // doRefresh raises the page blob alarm itself, so discovery is told to ignore it.
        request.setIgnoreAzurePageBlobRepositoryAlarm(true);
        backupService.discover(request);
    }

    private void runOtherStorageRefresh(Storage storage) throws HypervisorDiscoveryServiceException {
        hypervisorDiscoveryService.refresh(storage);
    }


    /**
     * Inside a gr read closure, reattaches the job and returns a pair of the count of objects
     * without a target vid and the set of storage vids, the set removing duplicates. Example:
     * three objects, one lacking a target vid, give a count of 1. Component mappings count only
     * when not skipped and targeting a storage vid.
     */
    @SuppressWarnings("unchecked")
    private Pair<Integer, Collection<String>> collectUsedStorages(final Job initialJob, final boolean postJobRun) throws Exception {
        return (Pair<Integer, Collection<String>>)gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final var job = gr.reattach(initialJob);
                int noTargetVidCount = 0;
                final Set<String> usedStorages = new HashSet<>(5);
                for (final var jo : job.getObjects()) {
                    if (jo.getTargetVid() == null) {
                        noTargetVidCount++;
                    }
                    if (jo.getTargetStorageVid() != null) {
                        usedStorages.add(jo.getTargetStorageVid());
                    }
                    if (!postJobRun && InventoryTypeService.isBackup(jo.getSourceVid())) {
                        var backupObject = InventoryUtils.<BackupObject>get(gr, jo.getSourceVid());
                        if (backupObject != null && backupObject.getRepository() != null) {
                            var repositoryVid = InventoryTypeService.toVid(backupObject.getRepository());
                            usedStorages.add(repositoryVid);
                        }
                    }

                    for (final var cm : jo.getComponentMappings()) {
                        if (cm.isSkipped() || cm.getTargetVid() == null || !InventoryTypeService.isStorage(cm.getTargetVid())) {
                            continue;
                        }
                        usedStorages.add(cm.getTargetVid());
                    }
                }
                return (T) new ImmutablePair<>(noTargetVidCount, usedStorages);
            }
        });
    }



    /**
     * Returns true at the first object whose target is a backup object and whose last savepoint
     * name differs from that object's name; an object with no savepoint counts as unchanged.
     */
    private Boolean hasAnyBackupObjectNameChanged(final Job initialJob) throws Exception {
        return (Boolean)gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final var job = gr.reattach(initialJob);

                for (final var jo : job.getObjects()) {
                    if (jo.getTargetVid() != null) {
                        final var targetTypeInfo = InventoryTypeService.getTypeInfoFromVid(jo.getTargetVid());
                        if (targetTypeInfo.getType() == ResourceConstants.TYPE.BACKUP_OBJECT) {
                            final var bo = gr.get(BackupObject.class, InventoryTypeService.fromVid(jo.getTargetVid()).getTwo());
                            final var lastSp = bo.getLastSavepoint();
                            if (lastSp != null && !lastSp.getName().equals(bo.getName())) {
                                return (T)Boolean.TRUE;
                            }
                        }
                    }
                }
                return (T)Boolean.FALSE;
            }
        });
    }

}
