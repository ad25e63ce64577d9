/*
 * Gathers realtime replication log files from two kinds of hosts into the temp folder and reports
 * one holder per host contacted. run first queries each transporter whose runtime info reports
 * journal service support, then the ESX hosts in each IO filter's cluster, and appends the second
 * list onto the first; if either pass returns null, the other's result is used alone. Every host
 * goes through collect and callGetLog, which send a GetLogRequest with the host's pre-shared key,
 * decode the Base64 payload and write it to a file. A stop seen on the progress listener after a
 * host, or an exception, makes that pass delete the files it had written.
 */
package com.company.product.services.realtime;

import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.nakivo.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectIOFilterLogsService implements RealtimeReplicationLogsService {

    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Both passes run even when the listener is already stopped; callGetLog then returns null
     * before sending anything, so the holders made in that case carry null files.
     */
    public CollectLogResponse run(CollectLogRequest request) throws TransporterServiceException {
        //-- Support collect journal service logs from transporter.
        CollectLogResponse response = collectJournalServiceLogs(request.getProgressListener());
        CollectLogResponse responseSourceIoFilter = collectSourceIOFilterLogs(request.getProgressListener());
        if (response == null || response.getCollectedFiles() == null) {
            return responseSourceIoFilter;
        }

        // The source holders are added into the journal response's own list, so that list must
        // accept additions; both collectors build it as an ArrayList.
        if (responseSourceIoFilter != null && responseSourceIoFilter.getCollectedFiles() != null) {
            response.getCollectedFiles().addAll(responseSourceIoFilter.getCollectedFiles());
        }
        return response;
    }

    private CollectLogResponse collectSourceIOFilterLogs(ProgressListener progressListener) {
        // Declared outside the try so the finally block can reach the files written before a stop
        // or an exception; it stays null if the failure happens before the list is created.
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);

            collectedLogHolder = new ArrayList<>();
            for (IoFilter ioFilter : ioFilters) {
                Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);
                for (EsxHost esxHost : esxHostList) {
                    // If this lookup throws, the catch below logs the message, deletes the files
                    // this pass already wrote and returns null.
                    RealtimeReplicationJobService.PreSharedKeyAndFingerprintResponse preSharedKeyAndFingerprintResponse =
                            realtimeReplicationJobService.getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(esxHost));

                    // collect never throws, so a host that fails still yields a holder, with a
                    // null file, and the remaining hosts are still visited.
                    collectedLogHolder.add(collect(tempFolder, esxHost.getHostname(), true, progressListener,
                            preSharedKeyAndFingerprintResponse.getPreSharedKey(),
                            preSharedKeyAndFingerprintResponse.getFingerprint()));
                    if (progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        // break exits only this cluster's host loop; the outer loop goes on to the
                        // next IO filter.
                        break;
                    }
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            // Files are removed only after a stop or a failure; after a normal return they stay in
            // the temp folder and are reached through the response.
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    private CollectLogResponse collectJournalServiceLogs(ProgressListener progressListener) {
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            List<TransporterHost> transporters = gr.getAll(TransporterHost.class);
            // Transporters without journal service support are dropped here, before any request is
            // sent.
            transporters = collectTransporterHasJournalService(transporters);

            collectedLogHolder = new ArrayList<>();
            File tempFolder = storageFolderService.getTempFolder();
            for (TransporterHost th : transporters) {
                // Unlike ESX hosts, transporters supply their key and fingerprint straight from
                // their runtime info.
                collectedLogHolder.add(collect(tempFolder, th.getHost(), false, progressListener,
                        th.getRuntimeInfo().getKeyInBytes(),
                        th.getRuntimeInfo().getFingerprintInBytes()));
                // Unlike the source pass, a stop here returns at once; the finally block still
                // deletes the files already written.
                if (progressListener != null && progressListener.isStopped()) {
                    doCleanup = true;
                    return new CollectLogResponse(collectedLogHolder);
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    /**
     * Keeps the input order; an empty input gives an empty list.
     */
    private List<TransporterHost> collectTransporterHasJournalService(final List<TransporterHost> transporters) {
        List<TransporterHost> result = new ArrayList<>();
        for (TransporterHost transporterHost : transporters) {
            if (transporterHost.getRuntimeInfo().isJournalServiceSupport()) {
                result.add(transporterHost);
            }
        }
        return result;
    }

    /**
     * Catches Throwable, so even an Error becomes a holder with the host name and a null file, and
     * callers never see this method throw.
     */
    private CollectLogResponse.CollectedFileHolder collect(File tempFolder, String host, boolean isSource, ProgressListener progressListener,
                                                           byte[] preSharedKey, byte[] fingerprint) {
        CollectLogResponse.CollectedFileHolder response;
        try {
            File result = callGetLog(tempFolder, host, isSource, progressListener, preSharedKey, fingerprint);
            response = new CollectLogResponse.CollectedFileHolder(host, result);
        } catch (Throwable t) {
            alerter.error(t);
            response = new CollectLogResponse.CollectedFileHolder(host, null);
        }
        return response;
    }

    /**
     * Returns the written file, or null when the listener is stopped, the reply lacks a name or
     * data, the name resolves outside the temp folder, writing fails or anything else throws; each
     * null case is logged.
     */
    private File callGetLog(File tempFolder, String hostId, boolean isSource, ProgressListener progressListener,
                            byte[] preSharedKey, byte[] fingerprint) throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        getLogRequest.setId(UUID.randomUUID().toString());

        // Source hosts and journal services listen on different ports; only the latter use the fingerprint
        RealtimeReplicationServiceImpl realtimeReplicationService =
                new RealtimeReplicationServiceImpl(
                        new RealtimeReplicationHostInfo(hostId,
                                isSource ? 33088 : 33089,
                                preSharedKey, isSource ? null : fingerprint),
                        null, null);

        try {
            // Checked after the service object is built but before sending, so a stop avoids
            // waiting on the host's reply.
            if (progressListener != null && progressListener.isStopped()) {
                alerter.warn("Stop listener is called. So don't wait the result from API");
                return null;
            }
            GetLogResponse result = realtimeReplicationService.sendRequest(getLogRequest);
            if (result.getFileName() == null || result.getData() == null) {
                alerter.error("Result get Log is null of host: " + hostId);
                return null;
            }
            // The host prefix keeps same-named logs from different hosts apart: host esx1 with
            // name io.log gives esx1_io.log.
            File fileName = new File(tempFolder, hostId + "_" + result.getFileName());
            // An IOException from resolving canonical paths is caught by the outer catch and also
            // ends in null.
            if (!isInsideFolder(tempFolder, fileName)) {
                alerter.error("Invalid log file name received from host: " + hostId);
                return null;
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
                // Commons Codec skips characters outside the Base64 alphabet instead of throwing;
                // FileOutputStream replaces any existing file with this name.
                byte[] data = Base64.decodeBase64(result.getData());
                fileOutputStream.write(data);
            } catch (IOException e) {
                alerter.error(e);
                // Removes the partial file so a failed write leaves nothing behind.
                FileUtils.deleteQuietly(fileName);
                return null;
            }
            return fileName;
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Canonical paths resolve ".." and links first; for base /tmp/x and name esx1_a/../../b the
     * target becomes /tmp/b and is rejected. Path.startsWith compares whole components, so /tmp/xy
     * is not inside /tmp/x, and a name that resolves to the folder itself is also rejected.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        File base = folder.getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }
}
