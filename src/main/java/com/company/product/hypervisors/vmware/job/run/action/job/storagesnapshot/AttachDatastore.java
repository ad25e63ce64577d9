/*
 * Exports a storage-array snapshot to the VMware hosts, mounts it as a resignatured snapshot
 * datastore, and undoes that mounting after the job runs. run checks the job type and skip
 * conditions, then runInternal takes an exclusive lock on the storage device, asks the device's
 * integration to export the snapshot, and in SAN transporter mode rescans SCSI on the transporter
 * through uploaded scripts before attachDatastore resignatures the volume. The results (iSCSI
 * target, exported volume id, volume WWN, snapshot datastore id and names) are written into
 * BackupFromStorageSnapshotInfo, which postRun reads back to run the SAN cleanup script, destroy
 * the datastore and remove static iSCSI targets. Attach failures go through
 * handleAttachDatastoreActionFailed, where the job options decide whether the job fails or
 * continues. postRun logs its own errors and reports success.
 */
package com.company.product.hypervisors.vmware.job.run.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.AbstractStorageSnapshotAction;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError298;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError299;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.ValidationUtils;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean lookup a fresh instance, so each instance carries its own
 * lockOwner and injected services.
 */
@Component("VmwareStorageSnapshotAttachDatastore")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@SuppressWarnings({"Duplicates", "RedundantIfStatement"})
public class AttachDatastore extends AbstractStorageSnapshotAction implements SupportsPostRun {
    // Matches the @Component value, so callers can look this action up by name.
    public static final String BEAN_NAME = "VmwareStorageSnapshotAttachDatastore";

    @Autowired
    private LockService lockService;

    @Autowired
    private DatastoreService datastoreService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    // Passed to the exclusive lock request together with lockRetryDelay: up to 60 retries, spaced
    // by lockRetryDelay, before the lock is reported as not granted.
    private static final int lockRetryCount = 60;
    private static final int lockRetryDelay = 30000;
    // Created once per instance and used as the owner in every lock request this action makes.
    private final LockOwner lockOwner = LockOwner.create("Attach snapshot datastore");

    // Classpath folder holding the transporter scripts. Uploads use only the bare file names, and
    // execution runs them as "./name", so upload, execution and deletion all rely on the same
    // working directory on the transporter.
    private static final String RESOURCE_BASE_FOLDER = "scripting/storagesnapshot/";

    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_SH = "discoverystoragesnapshotnode.sh";
    private static final String CLEANUP_STORAGE_SNAPSHOT_NODE_SH = "cleanupstoragesnapshotnode.sh";
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT = "discoverystoragesnapshotnode.bat";
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1 = "discoverystoragesnapshotnode.ps1";

    // Resource paths read by StreamUtils. The .bat is read as a MessageFormat template, while the
    // .ps1 and both .sh files are streamed unchanged.
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH = RESOURCE_BASE_FOLDER + DISCOVERY_STORAGE_SNAPSHOT_NODE_SH;
    private static final String CLEANUP_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH = RESOURCE_BASE_FOLDER + CLEANUP_STORAGE_SNAPSHOT_NODE_SH;
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT_RESOURCE_PATH = RESOURCE_BASE_FOLDER + DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT;
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1_RESOURCE_PATH = RESOURCE_BASE_FOLDER + DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1;

    // Entry point for the action. Skips the work when the snapshot action is turned off for this
    // run or every source VM is a template. Any Throwable, including one thrown by
    // assertSupportedJob, becomes a non-retryable failure.
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            StopListener stopListener = request.getJobRunListener().getProgressListener();
            Job job = jobRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }
            if (isAllSourceVmTemplate(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            return runInternal(job, jobRunContext, stopListener);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    // Steps run in a fixed order: lock, export, optional SCSI rescan, then attach. Each failure
    // before the attach goes through handleAttachDatastoreActionFailed. The finally block unlocks
    // any non-null lock result, including one that was not granted, so the lock is freed on every
    // return path.
    private RunJobActionResponse runInternal(Job job, JobRunContext jobRunContext, StopListener stopListener) {
        LockResult lock = null;
        try {
            // The same info object is changed below. postRun later reads the iSCSI targets, WWN
            // and snapshot datastore id through getBackupFromStorageSnapshotInfo.
            BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
            CommonConstants.StorageSnapshotDeviceType storageType = storageSnapshotInfo.getStorageType();
            String storageVid = storageSnapshotInfo.getStorageVid();
            String storageSnapshotId = storageSnapshotInfo.getStorageSnapshotId();

            // acquire exclusive lock on datastore
            lock = lockDatastore(jobRunContext, storageVid);
            // A lock that is not granted after all retries, or after the job is stopped, is
            // handled like a failed export.
            if (!lock.granted()) {
                return handleAttachDatastoreActionFailed(job, jobRunContext, storageSnapshotId, Lang.get("storage.snapshot.services.jobrunner.job.action.export.host.lock.failed", storageSnapshotId, storageType));
            }

            ExportStorageSnapshotResponse exportResponse = exportStorageSnapshotToHost(job, storageType, storageVid, storageSnapshotId, stopListener);
            if (exportResponse.isFailed()) {
                return handleAttachDatastoreActionFailed(job, jobRunContext, storageSnapshotId, Lang.get("storage.snapshot.services.jobrunner.job.action.export.host.failed", storageSnapshotId, storageType));
            }
            // Stored only when the export returned a target. A null target leaves the earlier list
            // untouched. removeInternetScsiStaticTargets later uses this list to decide which
            // static targets to drop.
            String targetIscsi = exportResponse.getTargetIscsi();
            if (targetIscsi!=null){
                storageSnapshotInfo.setIscsiTargets(Collections.singletonList(targetIscsi));
            }

            // In SAN mode the transporter must see the newly exported LUN. reScanScsi catches all
            // of its own errors, so a failed rescan never stops the attach.
            if (JobOptions.TRANSPORTER_MODE.SAN.equals(job.getJobOptions().getTransporterMode())) {
                reScanScsi(job, targetIscsi);
            }

            // The exported volume's WWN becomes the volume identifier that attachDatastore passes
            // to the resignature call. It is also kept for the iSCSI target removal in postRun.
            String exportedVolumeWwn = exportResponse.getVolumeWwn();
            storageSnapshotInfo.setExportedVolumeId(exportResponse.getExportedVolumeId());
            storageSnapshotInfo.setSnapshotVolumeWwn(exportedVolumeWwn);
            alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.export.host.success", storageSnapshotId, storageType, exportedVolumeWwn);
            return attachDatastore(job, jobRunContext, storageSnapshotInfo, exportedVolumeWwn);

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        } finally {
            if (Objects.nonNull(lock)) {
                lockService.unlock(lock);
            }
        }
    }

    // Uploads and runs a node discovery script on the repository's transporter host. On Windows
    // this happens only when a target name exists: a .bat wrapper is generated and the .ps1 it
    // calls is uploaded. Any other case, including no transporter host, takes the shell-script
    // path. The credential carries no username or password. Errors are logged, and cleanup always
    // runs in finally.
    private void reScanScsi(Job job, String targetName) {
        Credential credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(null).setPassword(null);
        TransporterHost transporterHost = null;
        try {
            transporterHost = getTransporterHost(job);
            if (transporterHost != null && transporterHost.getRuntimeInfo().isWindows()) {
                if (targetName != null) {
                    //Upload .bat file
                    String discoveryNodeBatTemplate = StreamUtils.readResourceAsString(DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT_RESOURCE_PATH);
                    // MessageFormat fills {0} with the transporter install folder, {1} with the
                    // .ps1 file name and {2} with the iSCSI target. For an application named App
                    // this gives C:\Program Files\App\transporter as the folder argument.
                    String discoveryNodeBat = MessageFormat.format(discoveryNodeBatTemplate, getTransporterFolder(), DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1, targetName);
                    // getBytes uses the platform default charset to turn the filled template into
                    // the uploaded .bat content.
                    try (InputStream inputStream = new ByteArrayInputStream(discoveryNodeBat.getBytes())) {
                        String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT;
                        alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.discovery.node.script", scriptFile);
                        transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                    }
                    //Upload .ps1 file
                    try (InputStream inputStream = StreamUtils.getResourceAsStream(DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1_RESOURCE_PATH)) {
                        String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1;
                        alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.discovery.node.script", scriptFile);
                        transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                    }

                    //Execute script on transporter
                    try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                        String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT;
                        transporterDiscoveryService.executeCommand(transporterHost, credential, scriptFile, scriptOutput, 86400, null);
                        alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.execute.discovery.node.script", scriptFile, scriptOutput.toString());
                    }
                }
            } else {
                //Upload .sh file
                String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_SH;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(DISCOVERY_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH)) {
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.discovery.node.script", scriptFile);
                    transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                }
                //Execute script on transporter
                try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                    // For target T and job id J this yields "chmod 777
                    // discoverystoragesnapshotnode.sh && ./discoverystoragesnapshotnode.sh T J".
                    // The script cannot run until the chmod succeeds.
                    String args = String.format("chmod 777 %s && ./%s %s %s", scriptFile, scriptFile, targetName, job.getId().toString());
                    // The whole chained command goes as a single argument after "-c", so the && is
                    // interpreted by the shell on the transporter.
                    transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[]{"-c", args}, scriptOutput, 86400, null);
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.execute.discovery.node.script", scriptFile, scriptOutput.toString());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            //cleanup
            cleanup(transporterHost, credential);
        }
    }

    // Builds the Windows install path from the branded application name, e.g. App becomes
    // C:\Program Files\App\transporter.
    private static String getTransporterFolder() {
        final String targetFolder = MessageFormat.format("C:\\Program Files\\{0}", BrandingResolver.getApplicationName());
        return targetFolder + "\\transporter";
    }

    // SAN-mode counterpart of reScanScsi, called from postRun. It runs only on a non-Windows
    // transporter. A Windows transporter or a missing transporter host is only logged as a
    // warning. The cleanup script is removed in finally whenever a host was found, and that
    // removal has its own catch so its error is logged separately.
    private void cleanupScanScsi(Job job) {
        Credential credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(null).setPassword(null);
        TransporterHost transporterHost = null;
        try {
            transporterHost = getTransporterHost(job);
            if (transporterHost != null && !transporterHost.getRuntimeInfo().isWindows()) {
                //Upload .sh file
                String scriptFile = CLEANUP_STORAGE_SNAPSHOT_NODE_SH;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(CLEANUP_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH)) {
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.cleanup.node.script", scriptFile);
                    transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                }
                //Execute script on transporter
                String args = String.format("chmod 777 %s && ./%s %s", scriptFile, scriptFile, job.getId().toString());
                // The cleanup script receives only the job id, the same id the discovery script
                // was given as its second argument.
                try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                    transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[]{"-c", args}, scriptOutput, 86400, null);
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.execute.cleanup.node.script", scriptFile, scriptOutput.toString());
                }
            } else {
                alerter.l7warn("storage.snapshot.services.jobrunner.job.action.attach.datastore.discovery.node.transporter.warning");
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            //cleanup
            try {
                if (transporterHost != null) {
                    transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[]{"-c", "rm -f " + CLEANUP_STORAGE_SNAPSHOT_NODE_SH}, null, 86400, null);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    // Deletes the discovery scripts uploaded by reScanScsi: both the .bat and the .ps1 on Windows,
    // the .sh otherwise. The Windows command chains the deletes with &&, so the .ps1 is deleted
    // only when deleting the .bat succeeds. Errors are logged, never rethrown.
    private void cleanup(TransporterHost transporterHost, Credential credential) {
        try {
            if (transporterHost != null && transporterHost.getRuntimeInfo().isWindows()) {
                String command = String.format("del %s && del %s", DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT, DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1);
                transporterDiscoveryService.executeCommand(transporterHost, credential, command, null, 86400, null);
            } else {
                //Linux
                transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[]{"-c", "rm -f " + DISCOVERY_STORAGE_SNAPSHOT_NODE_SH}, null, 86400, null);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


    // Returns the transporter host of the first source object whose target storage vid is valid,
    // names a backup repository, and resolves in inventory. Returns null when no source object
    // qualifies.
    private TransporterHost getTransporterHost(Job job) {
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        for (SourceObject sourceObject : sourceObjects) {
            String targetStorageVid = sourceObject.getTargetStorageVid();
            if (ValidationUtils.isValidVid(targetStorageVid) && InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, targetStorageVid)) {
                BackupRepository backupRepository = (BackupRepository) InventoryUtils.get(gr, targetStorageVid);
                if (backupRepository != null) {
                    return backupRepository.getTransporterHost();
                }
            }
        }
        return null;
    }

    // The stop listener reads the job run context, so a stopped job can end the lock retries
    // instead of waiting through all of them.
    private LockResult lockDatastore(JobRunContext jobRunContext, String storageVid) {
        StopListener stopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
        return lockService.lock(LockRequest.exclusive(storageVid, lockOwner, lockRetryCount, lockRetryDelay, stopListener, LockingConstants.LOCK_REASON.RUN));
    }

    // Picks the device integration by storage type from the map of registered integrations. The
    // export request carries the caller's stop listener.
    private ExportStorageSnapshotResponse exportStorageSnapshotToHost(Job job, CommonConstants.StorageSnapshotDeviceType storageType, String storageVid, String storageSnapshotId, StopListener stopListener) {
        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.export.host", storageSnapshotId, storageType);
        StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(storageType);
        ExportStorageSnapshotRequest exportRequest = ExportStorageSnapshotRequest.exportStorageSnapshotRequest(storageVid, storageSnapshotId, job, stopListener);
        return integration.exportSnapshotToHosts(exportRequest);
    }

    // Resignatures the exported volume on the recorded host as a new datastore, using the original
    // datastore's discovery item for the connection. A resignature error becomes a handled action
    // failure carrying the exception message. On success the datastore's id and name are recorded
    // for postRun, and the datastore is registered as a volatile object.
    private RunJobActionResponse attachDatastore(Job job, JobRunContext jobRunContext, BackupFromStorageSnapshotInfo storageSnapshotInfo, String snapshotVolumeUuid) throws DatastoreServiceException {
        String originalDatastoreVid = storageSnapshotInfo.getOriginalHypervisorStorageVid();
        String storageSnapshotId = storageSnapshotInfo.getStorageSnapshotId();
        Datastore originalDatastore = datastoreService.getById(InventoryTypeService.getIdFromVid(originalDatastoreVid));
        VmwareDiscoveryItem di = originalDatastore.getDiscoveryItem();
        String originalDatastoreName = originalDatastore.getName();
        String hostMorId = storageSnapshotInfo.getHostMorId();
        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.attach.datastore", storageSnapshotId, storageSnapshotInfo.getStorageType());
        String snapshotDatastoreMorId;
        String snapshotDatastoreName;
        try {
            // The pair's first element is the new datastore's managed object id and its second is
            // its display name.
            Pair<String, String> snapshotDatastoreInfo = datastoreService.reSignatureSnapshotDatastore(di, hostMorId, snapshotVolumeUuid);

            snapshotDatastoreMorId = snapshotDatastoreInfo.getOne();
            snapshotDatastoreName = snapshotDatastoreInfo.getTwo();
        } catch (Throwable t) {
            alerter.error(t);
            return handleAttachDatastoreActionFailed(job, jobRunContext, storageSnapshotId, ExceptionUtils.getMessage(t));
        }

        // Setters chain on the info object. The snapshot datastore id written here is the value
        // postRun later passes to removeRegisteredDatastore.
        storageSnapshotInfo.setOriginalHypervisorStorageName(originalDatastoreName).setSnapshotHypervisorStorageId(snapshotDatastoreMorId).setSnapshotHypervisorStorageName(snapshotDatastoreName);
        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.attach.datastore.success", snapshotDatastoreName);
        createDatastoreVolatileObject(di, snapshotDatastoreMorId, snapshotDatastoreName);
        return RunJobActionResponse.succeeded();
    }

    // Undoes the iSCSI exposure on the host. Returns early when neither targets nor a WWN were
    // recorded, or when the host has no iSCSI adapter. Otherwise VmwareUtils removes the matching
    // static targets and returns the ones it removed. Each reported target not in that list is
    // logged as kept: reported [A, B] with removed [A] logs B.
    private void removeInternetScsiStaticTargets(VmwareDiscoveryItem di, BackupFromStorageSnapshotInfo storageSnapshotInfo) throws Exception {
        List<String> reportedTargets = CollectionUtils.isNullOrEmpty(storageSnapshotInfo.getIscsiTargets()) ? Collections.emptyList() : storageSnapshotInfo.getIscsiTargets();
        String snapshotVolumeWwn = storageSnapshotInfo.getSnapshotVolumeWwn();
        //if no data is supplied, skip
        if (reportedTargets.isEmpty() && (snapshotVolumeWwn == null || snapshotVolumeWwn.isEmpty())) {
            return;
        }
        String hostMorId = storageSnapshotInfo.getHostMorId();
        HostInternetScsiHba hba = getInternetScsi(di, hostMorId);
        if (hba == null) {
            return;
        }

        // remove static iscsi targets and report the ones that were kept
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            List<String> removedTargets = VmwareUtils.removeInternetScsiStaticTargets(si, hostMorId, hba, reportedTargets, snapshotVolumeWwn);
            reportedTargets
                    .stream()
                    .filter(iscsiTarget -> !removedTargets.contains(iscsiTarget))
                    .forEach(iscsiTarget -> alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.iscsi.target.kept", iscsiTarget));
        }
    }

    // Opens its own ServiceInstance and closes it on return, so removeInternetScsiStaticTargets
    // connects twice in turn: once for the adapter lookup and once for the removal.
    private HostInternetScsiHba getInternetScsi(VmwareDiscoveryItem di, String hostMorId) throws Exception {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            return VmwareUtils.getInternetScsiDevice(si, hostMorId);
        }
    }

    // Cleanup runs in this order: in SAN mode the transporter cleanup script, then the snapshot
    // datastore is destroyed, then static iSCSI targets are removed. Any Throwable is logged and
    // still reported as success, so cleanup problems never fail the job.
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            Job job = request.getContext().getJob();
            if (JobOptions.TRANSPORTER_MODE.SAN.equals(job.getJobOptions().getTransporterMode())) {
                this.cleanupScanScsi(job);
            }
            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
            Datastore originalDatastore = datastoreService.getById(InventoryTypeService.getIdFromVid(storageSnapshotInfo.getOriginalHypervisorStorageVid()));
            VmwareDiscoveryItem di = originalDatastore.getDiscoveryItem();
            removeRegisteredDatastore(di, storageSnapshotInfo.getSnapshotHypervisorStorageId());
            removeInternetScsiStaticTargets(di, storageSnapshotInfo);

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    // run and postRun each count as one unit of progress weight.
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    // A null datastore id means attachDatastore never recorded one, so there is nothing to
    // destroy. Removal of the volatile object is reported only after destroyDatastore returns
    // normally. Errors are logged, never rethrown.
    private void removeRegisteredDatastore(VmwareDiscoveryItem di, String snapshotDatastoreMorId) {
        try {
            if (snapshotDatastoreMorId == null) {
                return;
            }
            datastoreService.destroyDatastore(di, snapshotDatastoreMorId);
            reportDatastoreVolatileObjectRemoval(di, snapshotDatastoreMorId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Records the temporary snapshot datastore as a generic VMware volatile object under its
    // discovery item, keyed by the managed object id. It is not marked obsolete immediately.
    // Service errors are logged and do not affect the attach result.
    private void createDatastoreVolatileObject(VmwareDiscoveryItem discoveryItem, String datastoreMorId, String datastoreName) {
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_DATASTORE)
                    .setObjectIdentifier(datastoreMorId)
                    .setObjectName(datastoreName)
                    .setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    // Sends the same hypervisor type, object type, parent and identifier fields used at creation,
    // so the removal report refers to the object registered by createDatastoreVolatileObject.
    private void reportDatastoreVolatileObjectRemoval(VmwareDiscoveryItem discoveryItem, String datastoreMorId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_DATASTORE)
                    .setObjectIdentifier(datastoreMorId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    // Cleans up the storage snapshot first, whatever happens next. If the job options say an
    // unusable snapshot must fail the action, raises EventError298 and returns a non-retryable
    // failure. Otherwise it raises EventError299 and returns success so the job goes on.
    private RunJobActionResponse handleAttachDatastoreActionFailed(Job job, JobRunContext jobRunContext, String snapshotId, String reason) {
        cleanupStorageSnapshot(job, jobRunContext);
        if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError298(job, snapshotId, reason));
            return RunJobActionResponse.failed().setCanRetry(false);
        }
        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError299(job, snapshotId, reason));
        return RunJobActionResponse.succeeded();
    }
}
