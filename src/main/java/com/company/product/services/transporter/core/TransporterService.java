/*
 * Most lookups and saves here go through the generic resolver and wrap any failure in
 * TransporterServiceException, while discovery, adding, detection, deployment and load balancing
 * are handed to injected operations and the load manager. Discovery, discover-all and removal run
 * either inline or as a queued system task, whose errors are only logged. Load follows a fixed
 * order: a job run is registered to get load results, each result is later assigned (possibly
 * after waiting), and removeTransporterLoad releases it and hands the freed slots to waiting
 * requests. The pre-shared key and certificate settings are read again on each call.
 */
package com.company.product.services.transporter.core;

import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.ChangeTransporterPortRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.GetTransporterStatusResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunRequest;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.TransporterStatusDto;
import com.company.product.services.transporter.core.event.TransporterRemovedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.operation.CreatePhysicalAgentInstallerFileOperation;
import com.company.product.services.transporter.core.operation.DetectTransporterOnHostOperation;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.transporter.core.operation.DiscoverTransporterOperation;
import com.company.product.services.transporter.core.operation.InjectRandomKeyOnLocalTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageGenericTransporterOperation;
import com.company.product.services.transporter.core.operation.PrepareActiveDirectConnectTransporterPackageOperation;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;

import java.io.File;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Transporters as the rest of the server sees them: lookup, discovery, ping, removal, locking for processing, and
 * the load (slots) jobs and other tasks take on them through the load manager.
 */
@Service
public class TransporterService {

    /**
     * Setting: connect to transporters with their pre-shared key only.
     */
    public static final String ENFORCE_PRESHARED_KEY_SETTING = "system.transporter.enforce.usage.of.preshared.key";

    /**
     * Setting: accept any transporter certificate without asking.
     */
    public static final String ALLOW_ANY_CERTIFICATE_SETTING = "system.transporter.allow.any.certificate";

    /**
     * The port a VM agent listens on.
     */
    public static final int VM_AGENT_PORT = 9444;

    /**
     * Takes errors from queued tasks and from clean-up paths, which are logged instead of
     * rethrown, and the removal messages.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Generic persistence access used for every lookup and save, and for the write block during
     * removal.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Used only by lockTransporterForProcessing.
     */
    @Autowired
    private LockService lockService;

    /**
     * Runs async discovery, discover-all and removal as tasks under the system account.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Holds the slot bookkeeping: registration, assignment, release, the waiting queues and the
     * per-transporter summaries.
     */
    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    /**
     * Carries out single-transporter discovery in its three forms (deploy first, inject key first,
     * plain) and the ping.
     */
    @Autowired
    private DiscoverTransporterOperation discoverTransporterOperation;

    /**
     * Used directly for the VM agent probe and for running ping commands on a transporter's
     * machine.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private PrepareActiveDirectConnectTransporterPackageOperation prepareActiveDirectConnectTransporterPackageOperation;

    @Autowired
    private CreatePhysicalAgentInstallerFileOperation createPhysicalAgentInstallerFileOperation;

    /**
     * Supplies the repositories assigned to a transporter, for the removal check and for the
     * repository support files.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Finds the per-type integration used to refresh transporter info and to schedule a destroy.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Stores a new key on a host and returns the updated host, which then takes the place of the
     * old one in the discovery request.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private DetectTransporterOnHostOperation detectTransporterOnHostOperation;

    /**
     * Injects a freshly generated key into the server's own transporter and returns that key.
     */
    @Autowired
    private InjectRandomKeyOnLocalTransporterOperation injectRandomKeyOnLocalTransporterOperation;

    @Autowired
    private DiscoverAllTransportersOperation discoverAllTransportersOperation;

    @Autowired
    private ManageGenericTransporterOperation manageGenericTransporterOperation;

    // ------------------------------------------------------------------------------------------------------ lookup

    /**
     * True once at least one transporter was added.
     */
    public boolean isConfigured() {
        // A null count is treated like zero.
        Integer count = gr.getInstanceCount(TransporterHost.class);
        return count != null && count > 0;
    }

    public List<TransporterHost> getAllTransporters() throws TransporterServiceException {
        try {
            // Any resolver failure, checked or not, comes out as TransporterServiceException; most
            // methods below follow the same wrapping pattern.
            return gr.getAllSortedByName(TransporterHost.class);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public TransporterHost getByVid(String vid) throws TransporterServiceException {
        // A null or empty vid returns null without touching the store; any failure while
        // converting the vid or loading the host is rewrapped.
        if (StringUtils.isEmpty(vid)) {
            return null;
        }
        try {
            return gr.get(TransporterHost.class, InventoryTypeService.getIdFromVid(vid));
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * The transporter or agent running in the VM with that vid, or null.
     */
    public TransporterHost getByVmVid(String vmVid) throws TransporterServiceException {
        try {
            return gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", vmVid);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public List<TransporterHost> getTransportersByTransporterPool(TransporterPool transporterPool) throws TransporterServiceException {
        // A null pool returns an immutable empty list without running a query, so callers cannot
        // add to the result.
        if (transporterPool == null) {
            return Collections.emptyList();
        }
        try {
            return gr.getMultipleByAttribute(TransporterHost.class, null, "transporterPool", transporterPool);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Takes every transporter out of the pool, so the caller can put the new members in.
     */
    public void reassignTransportersFromPool(TransporterPool transporterPool) throws TransporterServiceException {
        try {
            // Hosts are cleared and saved one at a time; with a null pool the list is empty and
            // nothing changes.
            for (TransporterHost th : getTransportersByTransporterPool(transporterPool)) {
                th.setTransporterPool(null);
                gr.save(th);
            }
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * How many transporters there are, how many cannot be reached, and how many of the others hold load or are idle.
     */
    public GetTransporterStatusResponse getStatus() throws TransporterServiceException {
        TransporterStatusDto status = new TransporterStatusDto();
        // Every host counts once in the total and in exactly one of inaccessible, working or idle,
        // so those three add up to the total. Example: five hosts, one INACCESSIBLE, one holding 2
        // units and three holding none, give total 5, inaccessible 1, working 1, idle 3.
        for (TransporterHost th : getAllTransporters()) {
            status.setTotalCount(status.getTotalCount() + 1);
            if (th.getStateInfo() != null && th.getStateInfo().getState() == Stateful.STATE.INACCESSIBLE) {
                status.setInaccessibleCount(status.getInaccessibleCount() + 1);
            } else if (getTransporterLoadStats(th).getCurrentLoad() > 0) {
                status.setWorkingCount(status.getWorkingCount() + 1);
            } else {
                status.setIdleCount(status.getIdleCount() + 1);
            }
        }
        return new GetTransporterStatusResponse(status);
    }

    /**
     * The load each transporter holds, by kind, in the order of the list (null for one without load).
     */
    public TransporterListLoadResponse getTransportersLoad(List<TransporterHost> transporters) {
        // Passed straight to the load manager; unlike most methods here, failures are not wrapped.
        return new TransporterListLoadResponse(transporterLoadManagerService.getSummary(transporters));
    }

    // ------------------------------------------------------------------------------------------------- adding

    /**
     * Stores a generic (installed) transporter; it is discovered afterwards ({@link #discoverAdded}).
     */
    public EditTransporterResponse add(AddTransporterRequest request) throws TransporterServiceException {
        return manageGenericTransporterOperation.add(request);
    }

    /**
     * Changes a generic transporter's settings; they take effect with its next discovery.
     */
    public EditTransporterResponse update(UpdateTransporterRequest request) throws TransporterServiceException {
        return manageGenericTransporterOperation.update(request);
    }

    /**
     * Sets the port the server reaches the transporter on (its other settings stay) and discovers it there.
     */
    public void changePort(ChangeTransporterPortRequest request) throws TransporterServiceException {
        // Every other editable value is copied from the stored host, so the update keeps those
        // values and only the port differs; a null proxy flag is sent as false.
        TransporterHost th = request.getTransporter();
        UpdateTransporterRequest update = (UpdateTransporterRequest) new UpdateTransporterRequest()
                .setId(th.getId())
                .setPort(request.getNewPort())
                .setPublicIp(th.getPublicIp())
                .setPublicPort(th.getPublicPort())
                .setDisableDebugLoggingDate(th.getDisableDebugLoggingDate())
                .setDisableDebugLoggingDateStartTime(th.getDisableDebugLoggingDateStartTime())
                .setDisableDebugLoggingDateTimezone(th.getDisableDebugLoggingDateTimezone())
                .setProxyTransporter(Boolean.TRUE.equals(th.getIsProxyTransporter()))
                .setTransporterPool(th.getTransporterPool());
        // The host returned by the update, not the request's copy, is the one discovered, so
        // discovery sees the new port.
        TransporterHost changed = manageGenericTransporterOperation.update(update).getTransporterHost();
        // The key is used when the updated host already has one stored or when pre-shared keys are
        // enforced; async follows the caller's request.
        discover((DiscoverTransporterRequest) new DiscoverTransporterRequest().setTransporterHost(changed)
                .setUseKeyForTransporter(changed.getRuntimeInfo().getKey() != null || isPresharedKeyEnabled())
                .setAsync(request.isAsync()));
    }

    // ------------------------------------------------------------------------------------------------ settings

    public boolean isPresharedKeyEnabled() {
        try {
            // A missing value counts as false. A failure reading the setting is logged and also
            // treated as false, so enforcement is off while the setting cannot be read.
            return Boolean.TRUE.equals(settingsService.getBooleanValue(ENFORCE_PRESHARED_KEY_SETTING, false));
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    public boolean isAllowAnyCertificate() {
        try {
            // Same pattern as the pre-shared key setting: a missing or unreadable value means
            // false.
            return Boolean.TRUE.equals(settingsService.getBooleanValue(ALLOW_ANY_CERTIFICATE_SETTING, false));
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * The time zone debug logging end dates are read in when a transporter has none: the server's.
     */
    public String getDefaultDisableDebugLoggingTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * True when the day and time debug logging was to be switched off (in the given zone) has passed. No date
     * means debug logging does not expire.
     */
    public boolean isExpiredDebugLogging(DateTime disableDate, Time startTime, String timezone) {
        if (disableDate == null) {
            return false;
        }
        DateTimeZone zone;
        try {
            // A null or empty zone falls back to the server zone. An unknown id makes forID throw
            // IllegalArgumentException, and Joda's default zone is used instead.
            zone = DateTimeZone.forID(StringUtils.isEmpty(timezone) ? getDefaultDisableDebugLoggingTimezone() : timezone);
        } catch (IllegalArgumentException e) {
            zone = DateTimeZone.getDefault();
        }
        // The end is midnight of the disable date as seen in that zone, then moved to the start
        // time when one is given. Example: an instant of 22:30 UTC read in a +02:00 zone is 00:30
        // of the next day there, so with start 08:15:00 the end is 08:15 of that next day.
        DateTime end = disableDate.withZone(zone).withTimeAtStartOfDay();
        if (startTime != null) {
            // The LocalTime is built from the Time's epoch millis in Joda's default zone, so hour,
            // minute and second are those shown in that default zone; milliseconds are dropped to
            // 0.
            LocalTime time = new LocalTime(startTime.getTime());
            end = end.withTime(time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute(), 0);
        }
        // The end also counts as expired when it is exactly now, because only an end strictly in
        // the future is not expired.
        return !end.isAfterNow();
    }

    // --------------------------------------------------------------------------------------------- discovery

    /**
     * Discovers (and, as the request says, upgrades) a transporter; in the background when the request is async.
     */
    public void discover(DiscoverTransporterRequest request) throws TransporterServiceException {
        // Async queues a task under the system account and returns at once, and errors in the task
        // are only logged, so the caller never sees them; sync lets them propagate.
        if (request.isAsync()) {
            String name = Lang.get("services.transporter.discovery.task", request.getTransporterHost().getName());
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), taskInfo -> {
                try {
                    doDiscover(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            doDiscover(request);
        }
    }

    /**
     * A transporter still to be deployed (change status DEPLOY_PENDING) is deployed first; a request that may inject
     * a key first checks that no VM agent already runs on the host.
     */
    private void doDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {
        // The local key handling runs before the branch choice below, so a deploy or key-injecting
        // discovery of the local transporter also uses the key.
        TransporterHost th = request.getTransporterHost();
        // the server's own transporter gets a random key when pre-shared keys are enforced, and is discovered with it
        if (th != null && Boolean.TRUE.equals(th.getLocal()) && isPresharedKeyEnabled()) {
            // A key is injected only when none is stored; on later calls the stored key is reused
            // and only the use-key flag is set.
            if (th.getRuntimeInfo() == null || th.getRuntimeInfo().getKey() == null) {
                try {
                    // The request now holds the updated host, while th still refers to the host
                    // read above, which is the one used for the deploy check.
                    request.setTransporterHost(transporterHostService.updateKey(th, injectRandomKeyOnLocalTransporterOperation.run()));
                } catch (TransporterHostServiceException e) {
                    throw new TransporterServiceException(e);
                }
            }
            request.setUseKeyForTransporter(true);
        }
        // Precedence: a pending deployment wins over key injection, which wins over plain
        // discovery; with no host or no state info the deploy branch is skipped.
        if (th != null && th.getStateInfo() != null && th.getStateInfo().getChangeStatus() != null
                && th.getStateInfo().getChangeStatus().deployIsPending()) {
            discoverTransporterOperation.deployAndDiscover(request);
        } else if (request.isInjectKeyIfNotExist()) {
            discoverTransporterOperation.injectKeyAndDiscover(request);
        } else {
            discoverTransporterOperation.discover(request);
        }
    }

    /**
     * Discovers every transporter (proxies first); in the background when the request is async.
     */
    public void discoverAll(DiscoverAllTransporterRequest request) throws TransporterServiceException {
        if (request.isAsync()) {
            // The task name uses * in place of a single transporter's name.
            taskExecutorService.queue(Lang.get("services.transporter.discovery.task", "*"), BasicAccountInfo.createSystem(), taskInfo -> {
                try {
                    discoverAllTransportersOperation.run(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            discoverAllTransportersOperation.run(request);
        }
    }

    /**
     * Detects the transporter on a host before it is added: refused when none answers there with the key given.
     */
    public DetectTransporterOnHostResponse assertTransporterOnHost(String host, String key) throws TransporterServiceException {
        // Any response that does not report presence becomes an exception carrying the localized
        // missing-key reason; otherwise the detection response goes back to the caller.
        DetectTransporterOnHostResponse response = detectTransporterOnHostOperation.run(new DetectTransporterOnHostRequest(host, key, null));
        if (!response.isPresentOnHost()) {
            throw new TransporterServiceException(Lang.get("services.transporter.reason.pre.shared.key.missing"));
        }
        return response;
    }

    /**
     * Discovers a transporter just added or deployed, with the pre-shared key it was detected with (if any).
     */
    public void discoverAdded(TransporterHost th, String key) throws TransporterServiceException {
        try {
            // With an empty key the host is discovered as given; otherwise the key is stored first
            // and the updated host is discovered. The key is used when one was given or when
            // pre-shared keys are enforced.
            TransporterHost added = StringUtils.isEmpty(key) ? th : transporterHostService.updateKey(th, key);
            discover(new DiscoverTransporterRequest().setTransporterHost(added)
                    .setUseKeyForTransporter(StringUtils.isNotEmpty(key) || isPresharedKeyEnabled()));
        } catch (TransporterHostServiceException e) {
            throw new TransporterServiceException(e);
        }
    }

    /**
     * Refreshes what the transporter's integration knows of the place it runs in (e.g. its VM), before a discovery
     * or when a repository on it is discovered.
     */
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceException {
        try {
            // The integration is chosen by the host's type, and a type without one is skipped with
            // no error.
            TransporterServiceIntegration integration =
                    integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).get(th.getType());
            if (integration != null) {
                integration.refreshTransporterInfo(th);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public PingTransporterResponse ping(PingTransporterRequest request) throws TransporterServiceException {
        return discoverTransporterOperation.ping(request);
    }

    /**
     * True when a VM agent (not a transporter) answers on the host, so a transporter must not be installed there.
     */
    public boolean checkVmAgentExistingOnHost(String host, TransporterHost proxyTransporterHost) throws TransporterServiceException {
        try {
            // This host object is built only for the probe: it points at the VM agent port and
            // carries an empty runtime info.
            TransporterHost probe = new TransporterHost()
                    .setName(host)
                    .setHost(host)
                    .setPort(VM_AGENT_PORT)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setRuntimeInfo(new RuntimeInfo());
            // The quick-detection timeouts, write timeout, retry interval and retry count keep the
            // check short; a given proxy transporter is passed on to the probe.
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(probe, proxyTransporterHost,
                    ProbeTransporterRequest.builder()
                            .timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                            .writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                            .retryIntervalInMilliseconds(ProbeTransporterRequest.RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                            .retries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION));
            // True only when the probe answered, reported the host available and its capability
            // info flags a VM agent; a transporter answering on that port gives false.
            return response != null && response.isAvailable() && response.getCapabilityInfo() != null
                    && response.getCapabilityInfo().isVmAgent();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Asks the transporter to reach each host (one ping from the transporter's machine); the transporter itself
     * counts as available when it answers at all.
     */
    public TransporterAvailableForResponse isTransporterAvailableFor(TransporterAvailableForJobsRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = request.getTransporterHost();
            // The transporter is pinged first. If there is no answer or the answer has an error,
            // the result is unavailable with an empty map and no host is tried.
            PingTransporterResponse ping = ping(new PingTransporterRequest().setTransporterHost(th)
                    .setProxyTransporterHost(request.getProxyTransporterHost()));
            Map<String, AvailabilityInfo> availability = new LinkedHashMap<>();
            if (ping == null || ping.getError() != null) {
                return new TransporterAvailableForResponse(false, availability);
            }
            // A host without runtime info is treated as non-Windows and gets the Linux command
            // form.
            boolean windows = th.getRuntimeInfo() != null && th.getRuntimeInfo().isWindows();
            for (HostInfo host : request.getHosts()) {
                String address = host.getHost();
                // An address must start with a letter, digit, underscore or colon and may then add
                // dots and hyphens. "db-01.local" and "::1" pass, while "-c" or "a b" are marked
                // unreachable without running anything. A null address is stored under a null key.
                if (address == null || !address.matches("[A-Za-z0-9_:][A-Za-z0-9_.:-]*")) {
                    // only plain host names and addresses are passed to the ping command
                    availability.put(address, new AvailabilityInfo(address, false,
                            Lang.get("services.transporter.host.unreachable", address)));
                    continue;
                }
                // On Windows this sends one echo and waits 3000 ms; on Linux it sends one echo,
                // waits 3 s and runs through -c. Entries keep request order, and a repeated
                // address overwrites its earlier entry.
                ExecuteCommandResponse response = windows
                        ? transporterDiscoveryService.executeCommand(th, null, "ping -n 1 -w 3000 " + address, null, 30, null)
                        : transporterDiscoveryService.executeCommandLinux(th, null, new String[]{"-c", "ping -c 1 -W 3 " + address}, null, 30, null);
                availability.put(address, new AvailabilityInfo(address, response.isSuccess(),
                        response.isSuccess() ? null : Lang.get("services.transporter.host.unreachable", address)));
            }
            return new TransporterAvailableForResponse(true, availability);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    // ----------------------------------------------------------------------------------------------- removal

    /**
     * Blocking items: repositories the transporter serves and jobs that hold load on it. Items whose vid the
     * request skips are ignored.
     */
    public OperationCheckResponse canRemove(CanRemoveTransporterRequest request) throws TransporterServiceException {
        try {
            // The request's host is reattached through the resolver before its repositories and
            // jobs are looked up.
            TransporterHost th = gr.reattach(request.getTransporterHost());
            // A null skip list means nothing is skipped.
            List<String> skipped = request.getSkippedVidList() == null ? Collections.emptyList() : request.getSkippedVidList();
            // A LinkedHashSet keeps the order repositories, then jobs, then the host itself, and
            // drops duplicates.
            Set<Identifiable> blocking = new LinkedHashSet<>();
            for (BackupRepository repository : backupRepositoryService.getAssignedRepositories(th)) {
                if (!skipped.contains(InventoryTypeService.toVid(repository))) {
                    blocking.add(repository);
                }
            }
            // Job ids come from the load manager, so only jobs holding load on this host at the
            // moment block removal.
            List<Long> jobIds = transporterLoadManagerService.getAssignedJobs(th);
            if (jobIds != null && !jobIds.isEmpty()) {
                for (Job job : gr.get(Job.class, jobIds)) {
                    if (!skipped.contains(InventoryTypeService.toVid(job))) {
                        blocking.add(job);
                    }
                }
            }
            // The host itself becomes the blocking item here, and unlike repositories and jobs it
            // is not filtered by the skip list.
            if (!request.isFromMasterTenant() && th.getMasterTenantVid() != null) {
                // a transporter the master tenant assigned is removed by the master tenant only
                blocking.add(th);
            }
            // Removal is allowed only when the blocking list is empty.
            return new OperationCheckResponse(new ArrayList<>(blocking), null, blocking.isEmpty());
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Removes a transporter (with its state, runtime and deployment sections); in the background when the
     * request is async.
     */
    public void remove(RemoveTransporterRequest request) throws TransporterServiceException {
        if (request.isAsync()) {
            String name = Lang.get("services.transporter.remove.task", request.getInstance().getName());
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), taskInfo -> {
                try {
                    doRemove(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            doRemove(request);
        }
    }

    /**
     * With destroy (or a deployment that never finished, when destroyDeployIsPending), what the server deployed
     * for the transporter is destroyed too, as far as its kind supports it.
     */
    private void doRemove(RemoveTransporterRequest request) throws TransporterServiceException {
        try {
            // The host is reloaded by id; if it is already gone the call ends without events or
            // messages.
            TransporterHost th = gr.get(TransporterHost.class, request.getInstance().getId());
            if (th == null) {
                return;
            }
            String name = th.getName();
            alerter.l7info(Options.prefixedBy(th), "services.transporter.removing", name, request.isDestroy());

            boolean deployPending = th.getStateInfo() != null && th.getStateInfo().getChangeStatus() != null
                    && th.getStateInfo().getChangeStatus().deployIsPending();
            // Destroy is scheduled when asked for outright, or when asked for only on pending
            // deployments and this one is pending; a failure here is logged and removal goes on.
            if (request.isDestroy() || (request.isDestroyDeployIsPending() && deployPending)) {
                try {
                    TransporterServiceIntegration integration =
                            integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).get(th.getType());
                    // Only hosts created by a deployment are destroyed; any other host is just
                    // removed from the store.
                    if (integration != null && th.isFromDeployment()) {
                        integration.scheduleDestroy(th);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // Inside the write block the host is read again and, if it still exists, unlinked from
            // every tenant before it is removed; the tenant list is iterated as a copy so that
            // unlinking cannot disturb the loop.
            gr.write(() -> {
                TransporterHost stored = gr.get(TransporterHost.class, th.getId());
                if (stored == null) {
                    return;
                }
                for (Tenant tenant : new ArrayList<>(stored.getTenants())) {
                    tenant.getTransporterHosts().remove(stored);
                    gr.save(tenant);
                }
                gr.remove(stored);
            });
            // The event and the message use the host and name read before the write block, even
            // when that block found nothing left to remove.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterRemovedEvent(th));
            alerter.l7info("services.transporter.removed", name);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    // --------------------------------------------------------------------------------------------- locking

    /**
     * Locks the transporter for a job or task, exclusively or shared as the request says.
     */
    public LockContainer lockTransporterForProcessing(LockTransporterForProcessingRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = request.getTransporterHost();
            // Owner, thread binding and reason are passed unchanged; only the exclusive or shared
            // kind differs.
            LockRequest lockRequest = request.isExclusive()
                    ? LockRequest.exclusive(th, request.getOwner(), request.isBindToThread(), request.getLockReason())
                    : LockRequest.shared(th, request.getOwner(), request.isBindToThread(), request.getLockReason());
            return lockService.lock(Collections.singletonList(lockRequest), null);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    // ------------------------------------------------------------------------------------------------- load

    /**
     * Queues one load request per description for a job run; the load is assigned later with
     * assignTransporterJobLoad.
     */
    public RegisterJobRunResponse registerJobRun(RegisterJobRunRequest request) throws TransporterServiceException {
        try {
            Job job = request.getJob();
            JobOptions options = job.getJobOptions();
            // Recovery VM jobs and recovery tape backups are registered as high priority. A load
            // limit applies only when the job options enable it, and a job without options gets no
            // priority value and no limit.
            List<LoadResult> results = transporterLoadManagerService.registerJobRun(job.getId(),
                    isHighPriority(job),
                    getLimitedTransporterLoad(options),
                    request.getRequestDescriptions(),
                    options == null ? null : options.getJobPriority());
            return new RegisterJobRunResponse().setList(results);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Queues one load request per description for the run of a site recovery action; released with
     * TransporterLoadManagerService.unregisterSiteRecoveryActionRun.
     */
    public RegisterSiteRecoveryActionRunResponse registerSiteRecoveryActionRun(RegisterSiteRecoveryActionRunRequest request) throws TransporterServiceException {
        try {
            Job job = request.getJob();
            JobOptions options = job.getJobOptions();
            // The argument order differs from registerJobRun: here the limit comes before the
            // high-priority flag.
            List<LoadResult> results = transporterLoadManagerService.registerSiteRecoveryActionRun(job.getId(),
                    request.getSiteRecoveryAction().getId(),
                    getLimitedTransporterLoad(options),
                    isHighPriority(job),
                    request.getRequestDescriptions(),
                    options == null ? null : options.getJobPriority());
            return new RegisterSiteRecoveryActionRunResponse(results);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public AssignTransporterLoadResponse assignTransporterJobLoad(AssignTransporterJobLoadRequest request) throws TransporterServiceException {
        // An invalid request is refused before the load manager sees it.
        if (!request.isValid()) {
            throw new TransporterServiceException(Lang.get("services.transporter.load.request.invalid"));
        }
        try {
            // The wait lasts up to the request's timeout; the stop listener and the callback run
            // before waiting are passed to the manager unchanged.
            AssignLoadResponse response = transporterLoadManagerService.assignJobLoad(request.getLoadResult(),
                    request.getWaitingTimeoutSeconds(), request.getStopListener(), request.getRequestedLoad(),
                    request.isRecoveryJob(), request.getBeforeWaitStartCallback());
            return toResponse(response);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public AssignTransporterLoadResponse assignTransporterNonJobLoad(AssignTransporterNonJobLoadRequest request) throws TransporterServiceException {
        if (!request.isValid()) {
            throw new TransporterServiceException(Lang.get("services.transporter.load.request.invalid"));
        }
        try {
            // Same as the job path, but keyed by a request description instead of a load result,
            // and without a before-wait callback.
            AssignLoadResponse response = transporterLoadManagerService.assignNonJobLoad(request.getRequestDescription(),
                    request.getWaitingTimeoutSeconds(), request.getStopListener(), request.getRequestedLoad(),
                    request.isRecoveryJob());
            return toResponse(response);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Releases the load of a request and gives the freed slots to the requests waiting for them. It runs in clean-up
     * paths, so a failure is logged, not thrown.
     */
    public void removeTransporterLoad(RemoveTransporterLoadRequest request) {
        // A null or invalid request is ignored.
        if (request == null || !request.isValid()) {
            return;
        }
        try {
            // The load is removed before the two waiting passes so they can see the freed slots;
            // job waiters are processed before the other waiters.
            transporterLoadManagerService.removeLoad(request.getRequestId(), true);
            transporterLoadManagerService.processWaiting();
            transporterLoadManagerService.processWaitingOthers();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public boolean cancelWaitingTransporterLoadRequest(Long requestId) {
        // A null id gives false without asking the manager.
        return requestId != null && transporterLoadManagerService.cancelTask(requestId);
    }

    public boolean cancelAllWaitingTransporterLoadRequests(Job job, Collection<Long> identifiers) {
        // A null job gives false without asking the manager.
        return job != null && transporterLoadManagerService.cancelAllWaitingJobTasks(job.getId(), identifiers);
    }

    /**
     * Jobs holding load on the transporter and the units they hold.
     */
    public TransporterLoadResponse getTransporterLoadStats(TransporterHost th) {
        try {
            TransporterLoad load = transporterLoadManagerService.getSummary(th);
            // No summary means no jobs and no load.
            if (load == null) {
                return new TransporterLoadResponse(0, 0);
            }
            // The job count is the number of job ids in the summary, and the load is its total
            // units.
            return new TransporterLoadResponse(load.getJobIds().size(), load.getTotalLoad());
        } catch (Throwable t) {
            // On failure the error is logged and an empty response is returned instead of
            // throwing, so callers such as getStatus keep counting.
            alerter.error(t);
            return new TransporterLoadResponse();
        }
    }

    private static boolean isHighPriority(Job job) {
        return job.getType() == Job.TYPE.RECOVERY_VMS || job.isRecoveryTapeBackup();
    }

    private static Integer getLimitedTransporterLoad(JobOptions options) {
        // A limit stored in the options is ignored unless the enabled flag is exactly true; null
        // means no limit.
        if (options == null || !Boolean.TRUE.equals(options.getEnabledLimitedTransporterLoad())) {
            return null;
        }
        return options.getLimitedTransporterLoad();
    }

    private static AssignTransporterLoadResponse toResponse(AssignLoadResponse response) {
        // The manager's result is mapped by constant name, so both enums must share names; an
        // unknown name makes valueOf throw IllegalArgumentException, which the callers wrap.
        return new AssignTransporterLoadResponse(
                AssignTransporterLoadResponse.RESULT.valueOf(response.getResult().name()),
                response.getAllocatedLoad(),
                response.getRequestId());
    }

    // -------------------------------------------------------------------------------------------- packages

    /**
     * Builds the installer an active direct connect transporter is set up with; returns the id to download it by.
     */
    public String prepareActiveDirectConnectInstallerForDownload(PrepareActiveDirectConnectInstallerForDownloadRequest request)
            throws TransporterServiceException {
        return prepareActiveDirectConnectTransporterPackageOperation.run(request);
    }

    public File getActiveDirectConnectInstaller(String installerId) throws TransporterServiceException {
        return prepareActiveDirectConnectTransporterPackageOperation.get(installerId);
    }

    public File getPhysicalAgentInstaller(boolean windows) throws TransporterServiceException {
        return createPhysicalAgentInstallerFileOperation.run(windows);
    }

    // ------------------------------------------------------------------------------------------- support

    /**
     * The support bundle part of each transporter: a file listing what the server knows of it (no keys or
     * passwords). Assigned transporters of a tenant are skipped when the request says so.
     */
    public CollectTransporterFilesResponse collectTransporterLogs(CollectTransporterFilesRequest request) throws TransporterServiceException {
        return collect(request, "transporter-info-");
    }

    public CollectTransporterFilesResponse collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request)
            throws TransporterServiceException {
        // Same collection as the log files, but this prefix contains "repositories", which makes
        // collect add the name of each assigned repository.
        return collect(request, "transporter-repositories-");
    }

    private CollectTransporterFilesResponse collect(CollectTransporterFilesRequest request, String prefix) throws TransporterServiceException {
        try {
            List<TransporterHost> all = getAllTransporters();
            List<CollectTransporterFilesResponse.CollectedFileHolder> holders = new ArrayList<>(all.size());
            ProgressListener pl = request.getProgressListener();
            // i counts every host, skipped ones included, so progress reaches 100 at the end of
            // the list. Example: four hosts report 25, 50, 75, 100.
            int i = 0;
            for (TransporterHost th : all) {
                i++;
                // Only hosts with a master tenant vid are skipped, and only when the request asks
                // for it.
                if (request.isSkipAssignedTransporters() && th.getMasterTenantVid() != null) {
                    continue;
                }
                // One temp file per host, named from the prefix and the host id plus the random
                // part createTempFile adds.
                File file = File.createTempFile(prefix + th.getId() + "-", ".txt");
                StringBuilder content = new StringBuilder();
                // The content starts with the host's toString, then its state, which is written as
                // null when the host has no state info.
                content.append(th).append(System.lineSeparator());
                content.append("state=").append(th.getStateInfo() == null ? null : th.getStateInfo().getState()).append(System.lineSeparator());
                // The repository lines are chosen by the prefix text, so any prefix containing
                // "repositories" adds them.
                if (prefix.contains("repositories")) {
                    for (BackupRepository repository : backupRepositoryService.getAssignedRepositories(th)) {
                        content.append("repository=").append(repository.getName()).append(System.lineSeparator());
                    }
                }
                // Files.writeString writes the text as UTF-8.
                java.nio.file.Files.writeString(file.toPath(), content.toString());
                holders.add(new CollectTransporterFilesResponse.CollectedFileHolder(th.getId(), th.getName(), file));
                if (pl != null) {
                    // Math.max guards the division, and the integer result rounds down, e.g. 1 of
                    // 3 hosts reports 33.
                    pl.report(i * 100 / Math.max(1, all.size()));
                }
            }
            // Holders follow the order of getAllTransporters, which is sorted by name.
            return new CollectTransporterFilesResponse(holders.toArray(new CollectTransporterFilesResponse.CollectedFileHolder[0]));
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
