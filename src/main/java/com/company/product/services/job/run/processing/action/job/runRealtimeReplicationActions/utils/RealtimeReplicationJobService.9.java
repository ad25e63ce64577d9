package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.encryption.EncryptionUtils;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service for real-time replication job work: IoFilter daemon discovery, journal disk
 * attachment, failover cleanup, and job execution bookkeeping.
 */
@Service
public class RealtimeReplicationJobService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    protected RunAsService runAsService;

    /**
     * Any exception inside is logged and turned into DISCOVER_RESULT.OTHER, so callers get a
     * result rather than an exception from this body. Progress is reported at 40 once discovery
     * starts.
     */
    public DiscoverPhysicalTransporterResponse discoverVmwareIoFilterDaemon(final ProgressListener pl, final TransporterHost th, final boolean isIoFilterNotSupportSSL) {
        DiscoverPhysicalTransporterResponse response = new DiscoverPhysicalTransporterResponse();

        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.start", th.getHost(), th.getPort());
            pl.report(40);

            // Daemons too old for SSL are reported OK without a key refresh or a ping.
            if(isIoFilterNotSupportSSL) {
                alerter.l7warn("vmware.real.time.replication.iofilter.version.old.that.not.support.ssl", th.getRuntimeInfo().getVersion());
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);
                return response;
            }

            byte[] preSharedKey = th.getRuntimeInfo() == null ? null : th.getRuntimeInfo().getKeyInBytes();
            // regenerate the pre-shared key in case it has changed and store it if it differs
            try {
                String masterPasswordIoFilter = vmwareIoFilterDaemonTransporterService.getMasterPasswordIoFilterFromVcenter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                String uuidIoFilter = vmwareIoFilterDaemonTransporterService.getUuidIoFilter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                byte[] preSharedKeyNew = EncryptionUtils.generatePresharedKey(uuidIoFilter, masterPasswordIoFilter);
                // Comparing the hex forms compares the key contents, while equals on byte arrays
                // would compare identity. The store is written only when the regenerated key
                // differs from the held one.
                if (!DeployUtils.encodeHex(preSharedKeyNew).equals(DeployUtils.encodeHex(preSharedKey))) {
                    alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.update.presharedKey", th.getHost());
                    transporterHostService.updateKey(th, DeployUtils.encodeHex(preSharedKeyNew));
                    preSharedKey = preSharedKeyNew;
                }
            } catch (Exception ex) {
                // NOTE: We catch any exception here and expect that if there is an error we catch it later
                alerter.error(ex);
            }

            // The key is regenerated before this ping so that the ping authenticates with the
            // current key. If regeneration failed, the previously stored key is used, and a
            // mismatch then surfaces as a ping error.
            PingResponse pingIoFilterResponse = pingIoFilterDaemon(th.getHost(), preSharedKey);
            if (!pingIoFilterResponse.isSuccessful()) {
                Constants.ERROR apiError = pingIoFilterResponse.getError();
                // Several ping errors collapse into one discovery result each. Any unlisted error
                // becomes OTHER. A null error makes the switch throw, and the outer catch then
                // also yields OTHER.
                switch (apiError) {
                    case CONNECTION_TIMEOUT:
                    case NO_RESPONSE: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.NO_RESPONSE);
                        break;
                    }
                    case CONNECTION_REFUSED:
                    case CONNECTION_ERROR: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.CONNECTION_REFUSED);
                        break;
                    }
                    case CERTIFICATE_EXPIRED:
                    case CERTIFICATE_CHANGED: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_CERTIFICATE_EXPIRED_CHANGED);
                        break;
                    }
                    case AUTHENTICATION_FAILED: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_PRE_SHARED_KEY_CHANGED);
                        break;
                    }
                    default: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
                    }
                }
            } else {
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);

                // if there is no version or the version is different than prev, update
                String versionIoFilter = getVersionIoFilter(th, pingIoFilterResponse);
                // if there is no fingerprint or the fingerprint is different than prev, update
                String fingerprint = getFingerprintIoFilter(th, pingIoFilterResponse);

                // if version is found and different from previous
                boolean versionMismatch = isVersionMismatch(th, versionIoFilter);
                // if fingerprint found and different from previous
                boolean fingerprintMismatch = isFingerprintMismatch(th, fingerprint);

                if (versionMismatch || fingerprintMismatch) {
                    updateTransporterHost(th, versionIoFilter, fingerprint, pingIoFilterResponse);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
            response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
        }
        return response;
    }

    /**
     * Only the text before the first '-' is compared, so "11.0.5-1234" is checked as "11.0.5". A
     * null argument throws NullPointerException.
     */
    public boolean isIoFilterVersionLessThanConstantVersion(String fullVersion) {
        // Eliminate the build suffix after '-' from the string
        String extractedVersion = fullVersion.split("-")[0];

        // Compare the extracted version with the constant version
        return compareExtractedVersionWithConstant(extractedVersion);
    }

    private static boolean compareExtractedVersionWithConstant(String extractedVersion) {
        // Split the extracted version and the constant version by the dot ('.')
        String[] extractedParts = extractedVersion.split("\\.");
        String[] constantParts = "11.1.0".split("\\.");

        // Compare each part of the version
        for (int i = 0; i < constantParts.length; i++) {
            int extractedPart = Integer.parseInt(extractedParts[i]);
            int constantPart = Integer.parseInt(constantParts[i]);

            if(extractedPart < constantPart) {
                return false;
            } else if(extractedPart > constantPart) {
                return true;
            }

        }

        // If all parts are equal, the version is not less than the constant
        return true;
    }

    /**
     * A version from the response replaces the stored one only when the response has a version and
     * it differs. A missing version in the response never clears the stored one.
     */
    private String getVersionIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String version = th.getRuntimeInfo().getVersion();
        // if there is no version in the th and there is a version in the response, update
        // if there is a version and it is not the same as the response version, update
        if (version != null && pingIoFilterResponse.getFullVersion() != null && !Objects.equals(version, pingIoFilterResponse.getFullVersion()) || version == null && pingIoFilterResponse.getFullVersion() != null) {
            return pingIoFilterResponse.getFullVersion();
        }
        return version;
    }

    /**
     * Returns the fingerprint from the response whenever it differs from the stored one, including
     * when the response has none. Otherwise the stored fingerprint is returned.
     */
    private String getFingerprintIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String fingerprint = th.getRuntimeInfo().getFingerprint();
        // if there is a fingerprint and it is not the same as the response fingerprint, update
        // or if there is no fingerprint in the th and get one from response, update
        if (fingerprint != null && !fingerprint.equals(pingIoFilterResponse.getFingerprint()) || fingerprint == null && pingIoFilterResponse.getFingerprint() != null) {
            return pingIoFilterResponse.getFingerprint();
        }
        return fingerprint;
    }

    /**
     * True only when a non-null version differs from the stored one. A null version never triggers
     * an update on its own.
     */
    private boolean isVersionMismatch(TransporterHost th, String versionIoFilter) {
        return versionIoFilter != null && !versionIoFilter.equals(th.getRuntimeInfo().getVersion());
    }

    private boolean isFingerprintMismatch(TransporterHost th, String fingerprint) {
        return fingerprint != null && !fingerprint.equals(th.getRuntimeInfo().getFingerprint());
    }

    /**
     * Stored UUIDs are passed back unchanged, and only the version, fingerprint and certificate
     * validity window come from the ping. The response must carry a certificate, because its dates
     * are read unconditionally.
     */
    private TransporterHost updateTransporterHost(TransporterHost th, String versionIoFilter, String fingerprint, PingResponse pingIoFilterResponse) throws TransporterHostServiceException {
        // update the th
        return transporterHostService.update(th,
                th.getRuntimeInfo().getUuid(),
                th.getRuntimeInfo().getBiosUuid(),
                versionIoFilter, fingerprint,
                new DateTime(pingIoFilterResponse.getCertificate().getNotBefore()),
                new DateTime(pingIoFilterResponse.getCertificate().getNotAfter()),
                null,
                false,
                null, null);
    }

    public String getIoFilterDaemonTransporterVid(final String ioFilterDaemonTransporterVid, final String sourceVid) {
        return vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporterVid(ioFilterDaemonTransporterVid, sourceVid);
    }

    /**
     * Each source object gets its journal disks attached and then its failover cleaned up. Both
     * steps log their own exceptions, so one object's failure does not stop the loop.
     */
    public void attachJournalFilesAndCleanupRtrFailover(final Map<JobObject, List<String>> rtrJobObjectMap) {
        for (JobObject replicationSourceObject : rtrJobObjectMap.keySet()) {
            attachJournalFiles(rtrJobObjectMap, replicationSourceObject);
            cleanupRtrFailover(replicationSourceObject);
        }
    }

    private void attachJournalFiles(final Map<JobObject, List<String>> rtrJobObjectMap, final JobObject replicationSourceObject) {
        List<String> journalDiskPaths = rtrJobObjectMap.get(replicationSourceObject);

        try {
            String targetVid = replicationSourceObject.getTargetVid();
            VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);
            // A target VM missing from inventory skips the attach silently.
            if (targetVm == null) {
                return;
            }
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(targetVm);
            VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);

            // add journal disks to the replica
            String vmMorId = targetVm.getMorId();
            // The attach call is made only when there are disk paths to attach.
            if (!journalDiskPaths.isEmpty()) {
                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                        .setVmwareHypervisorHostInfo(replicaHostInfo)
                        .setVmMorId(vmMorId)
                        .setDisksPath(journalDiskPaths);
                realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);

                alerter.l7info("vmware.real.time.replication.attach.journal.disks", vmMorId, journalDiskPaths);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }


    private void cleanupRtrFailover(JobObject replicationSourceObject) {
        // The object is reattached before any of its fields or relations are read.
        replicationSourceObject = gr.reattach(replicationSourceObject);
        try {
            TransporterHost journalServiceTransporter = detectJournalServiceTransporter(replicationSourceObject.getTargetVid());
            // Without a journal service transporter or a session id there is nothing to clean up,
            // so these cases warn and return.
            if (journalServiceTransporter == null) {
                alerter.l7warn("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text", replicationSourceObject.getTargetName());
                return;
            }

            String sessionId = replicationSourceObject.getRealtimeSessionId();
            if (sessionId == null) {
                alerter.l7warn("vmware.real.time.replication.prepare.test.failover.session.id.null", replicationSourceObject.getSourceVid());
                return;
            }
            String sourceVid = replicationSourceObject.getSourceVid();
            VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);

            // Clean up test failover
            CleanupTestFailoverResponse cleanupResponse = cleanupTestFailover(sourceVm, sessionId, journalServiceTransporter);
            // Journal extents are touched only after a successful test-failover cleanup, and only
            // for real-time replication jobs.
            if (cleanupResponse.isSuccessful()) {
                JournalExtent latestJournalExtent = null;
                try {
                    Job item = gr.reattach(replicationSourceObject.getJob());
                    if (item.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                        // get Journal Extent
                        String targetVid = replicationSourceObject.getTargetVid();
                        VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);
                        GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents(targetVm, journalServiceTransporter);
                        if (responseGetJournalExtents.isSuccessful()) {
                            List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                                alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.empty");
                            } else {
                                // The last element of the returned list is taken as the latest
                                // extent.
                                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                            }
                        } else {
                            alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                        }
                        // Clear last Journal Extent's RefId
                        if (latestJournalExtent != null && latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                            // Reset the last journal extent's reference pointer
                            latestJournalExtent.setRefId("");
                            // Set Reference Point to Journal Extent.
                            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
                            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

                            saveReferencePointToJournalExtent(plugin, targetVm, journalServiceTransporter.getHost(), latestJournalExtent, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
                        }
                    }
                } catch (Exception e) {
                    // Extent failures are logged as warnings so that a completed failover cleanup
                    // is not reported as an error.
                    alerter.warn(e);
                }

            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * For each VM whose job is currently running, the test-mode flag on its running step is
     * cleared. Throwable is caught so that one VM's failure does not stop the remaining entries.
     */
    public void updatedRtrJob(final Map<String, Job> rtrJobUpdatedMap) {
        for (String vmVid : rtrJobUpdatedMap.keySet()) {
            try {
                Job job = rtrJobUpdatedMap.get(vmVid);
                boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(job, CollectionUtils.arl(vmVid));
                if(isRealtimeReplicationRunning) {
                    JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(CollectionUtils.arl(vmVid), job, CollectionUtils.arl(JobExecutionStep.STATE.RUNNING));
                    alerter.l7info("vmware.real.time.replication.failover.global.updated.rtr.job.false");
                    jobExecutionStep.setIsTestModeRunning(false);
                    gr.save(jobExecutionStep);
                }
            } catch (Throwable e) {
                alerter.error(e);
            }
        }
    }

    /**
     * An explicit stopped-by user takes precedence over the logged-in user. When neither is
     * available, null is saved, replacing any earlier value.
     */
    public void updateStoppedByUserIdInJobExecution(final RunJobActionRequest request) {
        JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
        Long stoppedByUserId = null;
        if (request.getContext().getStoppedByInfo() != null) {
            stoppedByUserId = request.getContext().getStoppedByInfo().getUserId();
        } else {
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            if (ui != null) {
                stoppedByUserId = ui.getId();
            }
        }

        jobExecution.setStoppedByUserId(stoppedByUserId);
        gr.save(jobExecution);
    }

    /**
     * Running an empty action as the given account checks that the account is still usable. Any
     * failure falls back to the current account.
     */
    public BasicAccountInfo getAccountSystemIfUserNotExist(BasicAccountInfo accountInfo) {
        try {
            runAsService.runAs(() -> {
            }, accountInfo);
            return accountInfo;
        } catch (Exception e) {
            alerter.l7warn("vmware.real.time.replication.account.is.deleted", accountInfo.getUserId());
            return BasicAccountInfo.createCurrent();
        }
    }

    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class CheckJournalStatusResponse {
        /**
         * Lombok generates the constructor, getters, equals, hashCode and toString from these two
         * flags.
         */
        private final boolean exist;
        private final boolean running;
    }

    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class PreSharedKeyAndFingerprintResponse {
        /**
         * Lombok's equals and hashCode compare these arrays by content. The getters return the
         * stored arrays themselves.
         */
        private final byte[] preSharedKey;
        private final byte[] fingerprint;
    }

}
