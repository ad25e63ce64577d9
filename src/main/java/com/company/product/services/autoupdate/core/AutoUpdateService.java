/*
 * Drives a product update through one shared state machine. checkUpdate moves the state between
 * ABSENT and AVAILABLE, and updateProduct claims UPDATING_PRODUCT, downloads the installer and
 * hands it to the updater for the operating system. handleAutoUpdateStateOnStart or
 * reportUpdaterFailure then end the update as COMPLETED, with or without a failure reason. Every
 * read and write of the state holds STATE_LOCK, and each updateState call also writes the state
 * name to settings as the master system user. After a restart with the expected version, the
 * remote transporters are updated in a background task; the remaining methods gather notification
 * addresses and report skipped scheduled operations.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.autoupdate.core.event.DownloadInstallerFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductFailedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.operation.UpdateRemoteTransportersOperation;
import com.company.product.services.autoupdate.core.updater.UpdaterService;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The automatic update of the product. The daily check reads the update information (the
 * update-check address, see UpdateCheckService) and marks a newer build AVAILABLE. An update
 * downloads the installer the information points to, records an execution and hands the
 * installer to the platform's updater, which stops the product, runs the installer and starts it
 * again; on the next start {@link #handleAutoUpdateStateOnStart()} compares the running version
 * with the expected one and reports the outcome.
 * <p>
 * The state is kept in memory and mirrored in the setting "system.auto.update.state", so an update
 * in progress is known after the restart.
 */
@Service
public class AutoUpdateService {

    /**
     * Both the lock and the state are static, so every instance of the service shares one state.
     */
    private static final Object STATE_LOCK = new Object();
    private static final AutoUpdateState STATE = new AutoUpdateState();

    @Autowired
    @Qualifier("AlerterAutoUpdate")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private UpdateCheckService updateCheckService;

    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * Of the two updaters, updateProduct picks one per call with OsUtils.isWindows.
     */
    @Autowired
    @Qualifier("LinuxUpdaterService")
    private UpdaterService linuxUpdaterService;

    @Autowired
    @Qualifier("WindowsUpdaterService")
    private UpdaterService windowsUpdaterService;

    @Autowired
    private UpdateRemoteTransportersOperation updateRemoteTransportersOperation;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    // ---------------------------------------------------------------- state

    public AutoUpdateState getStateCopy() {
        synchronized (STATE_LOCK) {
            // The copy is made under the lock, so callers get a consistent snapshot and read it
            // without holding the lock.
            return new AutoUpdateState(STATE);
        }
    }

    public boolean isAutoUpdateRunning() {
        synchronized (STATE_LOCK) {
            return STATE.getState().isRunning();
        }
    }

    public void updateState(AutoUpdateState.STATE state, @N String failureReason, @N ProgressListener pl) {
        synchronized (STATE_LOCK) {
            STATE.setState(state).setFailureReason(failureReason).setProgressListener(pl);
        }
        // Only the state name is written to settings, outside the lock; the reason, progress,
        // execution id and counts live in memory only.
        persistState(state);
    }

    /**
     * Unlike the shorter form, this one also replaces the execution id and the transporter counts.
     */
    public void updateState(AutoUpdateState.STATE state, @N String failureReason, @N ProgressListener pl, @N Long executionId,
            int transporterUpdatedCount, int transporterTotal) {
        synchronized (STATE_LOCK) {
            STATE.setState(state).setFailureReason(failureReason).setProgressListener(pl).setExecutionId(executionId)
                    .setTransporterUpdatedCount(transporterUpdatedCount).setTransporterTotal(transporterTotal);
        }
        persistState(state);
    }

    /**
     * Clears a finished update's outcome (and a known update, which the next check finds again).
     * A running update is left alone.
     */
    public void dismissState() {
        synchronized (STATE_LOCK) {
            if (STATE.getState().isRunning() || AutoUpdateState.STATE.SCHEDULED.equals(STATE.getState())) {
                return;
            }
        }
        // This resets the execution id and both transporter counts to null and 0 as well.
        updateState(AutoUpdateState.STATE.ABSENT, null, null, null, 0, 0);
    }

    // ---------------------------------------------------------------- check

    /**
     * Reads the update information; a build newer than the installed one becomes AVAILABLE.
     */
    public void checkUpdate() throws AutoUpdateServiceException {
        try {
            ProductUpdateCheckResponse info = updateCheckService.readProductUpdateInfo(false);
            // The last-check time is stored as epoch millis before the comparison, so it is
            // recorded even when no newer build is offered.
            settingsService.setValueSilent(SettingsConstants.SYSTEM_PRODUCT_UPDATE_LAST_CHECK,
                    String.valueOf(DatetimeUtils.getCurrentDatetime().getMillis()));
            boolean newer = isNewerThanInstalled(info);
            synchronized (STATE_LOCK) {
                AutoUpdateState.STATE current = STATE.getState();
                // With a newer build: ABSENT becomes AVAILABLE with that version, and any other
                // state only has its available version refreshed. Without one: only AVAILABLE
                // falls back to ABSENT, so a running or finished update keeps its state.
                if (newer && AutoUpdateState.STATE.ABSENT.equals(current)) {
                    STATE.setState(AutoUpdateState.STATE.AVAILABLE).setAvailableVersion(info.getProductVersion());
                } else if (!newer && AutoUpdateState.STATE.AVAILABLE.equals(current)) {
                    STATE.setState(AutoUpdateState.STATE.ABSENT).setAvailableVersion(null);
                } else if (newer) {
                    STATE.setAvailableVersion(info.getProductVersion());
                }
            }
            alerter.l7info("autoupdate.check.done", info.getProductVersion(), newer);
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    private static boolean isNewerThanInstalled(ProductUpdateCheckResponse info) {
        // Build numbers are compared, not version strings: an offered build of 1205 against an
        // installed build of " 1204 " (trimmed to 1204) gives true. A missing offered build or an
        // installed build that is not a number gives false.
        if (info.getProductBuild() == null) {
            return false;
        }
        try {
            return info.getProductBuild() > Integer.parseInt(VersionService.getProductVersion().getBuild().trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- update

    /**
     * Updates the product now: downloads the installer of the available version and starts the
     * platform's updater, which restarts the product. Failures end the update with its reason.
     */
    public void updateProduct() throws AutoUpdateServiceException {
        // This stays null until an execution is created, so failUpdate finishes no execution when
        // the failure comes before that point.
        AutoUpdateExecution execution = null;
        DateTime started = DatetimeUtils.getCurrentDatetime();
        // The running check and the claim share one locked block, so two callers cannot both pass
        // the check.
        synchronized (STATE_LOCK) {
            if (STATE.getState().isRunning()) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.already.running"));
            }
            // Only the in-memory state changes here; the setting is written at the updateState
            // below, once an execution exists.
            STATE.setState(AutoUpdateState.STATE.UPDATING_PRODUCT);
        }
        try {
            ProductUpdateCheckResponse info = updateCheckService.readProductUpdateInfo(true);
            // If the build is no longer newer when read again, the catch below ends the update as
            // COMPLETED with this reason.
            if (!isNewerThanInstalled(info)) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.no.update.available"));
            }
            // Progress runs from 0 to 100: it is at 50 after the download and at 60 once the
            // updater has been started.
            ProgressListener pl = ProgressListener.create(0, 100, null);
            execution = autoUpdateExecutionService.createExecution(Lang.get("autoupdate.execution.name", info.getProductVersion()));
            updateState(AutoUpdateState.STATE.UPDATING_PRODUCT, null, pl, execution.getId(), 0, 0);
            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductStartedEvent());

            File installer = downloadInstaller(info);
            pl.report(50);
            // The expected version is stored before the updater runs, so the next start can
            // compare it with the running version.
            settingsService.setValue(SettingsConstants.SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION, info.getProductVersion());
            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new DownloadInstallerFinishedEvent(info.getProductVersion()));

            String dialect = new UserdataSettingsServiceImpl().getValue("database.dialect");
            // A blank dialect setting is treated like H2.
            if (StringUtils.isEmpty(dialect) || dialect.toLowerCase().contains("h2")) {
                // the updater's backup copies the embedded database's file: written now, it holds the running update that the next start ends
                gr.writeInNew(() -> sessionFactory.getCurrentSession().createNativeQuery("CHECKPOINT SYNC").executeUpdate());
            }

            (OsUtils.isWindows() ? windowsUpdaterService : linuxUpdaterService).upgrade(installer);
            pl.report(60);
        } catch (Throwable t) {
            String reason = com.company.product.utils.Utils.getDescription(t);
            // Every failure, those thrown above included, ends the update through failUpdate; an
            // AutoUpdateServiceException is rethrown as it is, and anything else is wrapped.
            failUpdate(execution, started, reason);
            throw t instanceof AutoUpdateServiceException e ? e : new AutoUpdateServiceException(t);
        }
    }

    /**
     * Takes the link from the map under "windows" or "linux", else the general link, and fails
     * when both are blank. The file goes into the temp folder under the last segment of the link's
     * path, for example "setup.sh" for a path ending "/dl/setup.sh", or under "product-installer"
     * when that segment is blank.
     */
    private File downloadInstaller(ProductUpdateCheckResponse info) throws Exception {
        String link = null;
        Map<String, String> byType = info.getProductTypeDownloadLinkMap();
        if (byType != null) {
            link = byType.get(OsUtils.isWindows() ? "windows" : "linux");
        }
        if (StringUtils.isBlank(link)) {
            link = info.getDownloadLink();
        }
        if (StringUtils.isBlank(link)) {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.no.installer.link"));
        }
        String name = StringUtils.substringAfterLast(URI.create(link).getPath(), "/");
        File target = new File(storageFolderService.getTempFolder(), StringUtils.isBlank(name) ? "product-installer" : name);
        // Only the connection has a timeout, and redirects are followed under the NORMAL policy.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(URI.create(link)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // Only status 200 counts as success; the body is closed before throwing so the response
        // stream is released.
        if (response.statusCode() != 200) {
            response.body().close();
            throw new AutoUpdateServiceException(Lang.get("autoupdate.installer.download.failed", response.statusCode()));
        }
        try (InputStream in = response.body()) {
            FileUtils.copyInputStreamToFile(in, target);
        }
        // The file is made executable so the updater can run it.
        target.setExecutable(true);
        return target;
    }

    /**
     * The out-of-process updater reports that the running product update failed: the update ends
     * failed with its reason. A report while no product update runs changes nothing.
     *
     * @return whether the report ended a running update
     */
    public boolean reportUpdaterFailure(@N String reason) {
        synchronized (STATE_LOCK) {
            // Only UPDATING_PRODUCT accepts a report; in any other state a warning is logged and
            // nothing changes.
            if (!AutoUpdateState.STATE.UPDATING_PRODUCT.equals(STATE.getState())) {
                alerter.l7warn("autoupdate.updater.report.ignored", reason);
                return false;
            }
        }
        // The last execution stands for the running one; its start time gives the duration, and
        // without one the duration counts from now.
        AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
        DateTime started = execution != null && execution.getStarted() != null ? execution.getStarted() : DatetimeUtils.getCurrentDatetime();
        failUpdate(execution, started, reason == null ? Lang.get("autoupdate.updater.report.no.reason") : reason);
        return true;
    }

    /**
     * The common end of a failed update. It computes the duration, marks the execution FAILED (an
     * error there is only logged, so the rest still happens), sets the state to COMPLETED with the
     * reason and then raises an error event.
     */
    private void failUpdate(@N AutoUpdateExecution execution, DateTime started, String reason) {
        // For example, a start at 10:00:00 and now at 10:02:30 give 150 seconds.
        int seconds = Seconds.secondsBetween(started, DatetimeUtils.getCurrentDatetime()).getSeconds();
        try {
            if (execution != null) {
                autoUpdateExecutionService.finishExecution(execution, AutoUpdateExecution.STATE.FAILED, null, reason, 0, 0);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        updateState(AutoUpdateState.STATE.COMPLETED, reason, null, execution == null ? null : execution.getId(), 0, 0);
        alerter.eventError(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductFailedEvent(reason, seconds));
    }

    /**
     * Run once the tenants are up: an update that was running when the product stopped is
     * finished here, successful when the running version is the expected one; a kept update then
     * goes on with the remote transporters.
     */
    public void handleAutoUpdateStateOnStart() throws AutoUpdateServiceException {
        try {
            String stored = settingsService.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_STATE);
            // The setting holds the name that persistState wrote last; only UPDATING_PRODUCT
            // carries on below.
            if (!AutoUpdateState.STATE.UPDATING_PRODUCT.name().equals(stored)) {
                if (AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS.name().equals(stored)) {
                    // The transporter update was cut off by the stop; report what is known.
                    updateState(AutoUpdateState.STATE.COMPLETED, Lang.get("autoupdate.interrupted"), null);
                }
                return;
            }
            AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
            String expected = settingsService.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION);
            String running = VersionService.getProductVersion().getVersion();
            DateTime started = execution != null && execution.getStarted() != null ? execution.getStarted() : DatetimeUtils.getCurrentDatetime();
            // A null expected version, or one that differs from the running version, fails the
            // update with both versions in the reason; for example, expected "5.2" against running
            // "5.1" is a mismatch.
            if (expected != null && expected.equals(running)) {
                if (execution != null) {
                    autoUpdateExecutionService.finishExecution(execution, AutoUpdateExecution.STATE.SUCCEEDED, null, null, 0, 0);
                }
                updateState(AutoUpdateState.STATE.COMPLETED, null, null, execution == null ? null : execution.getId(), 0, 0);
                // Cleared so that a later start has no expected version to compare against.
                settingsService.setValue(SettingsConstants.SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION, null);
                // The second half of the update: the remote transporters, in the background; the update is reported
                // finished with the counts that their update recorded in the state.
                taskExecutorService.queue(Lang.get("autoupdate.operation.update.remote.transporters.name"),
                        BasicAccountInfo.createMasterSystem(), factory -> {
                            try {
                                // A failure of the transporter update is only logged; the finished
                                // event is raised in either case.
                                updateRemoteTransportersOperation.run(getRemoteTransporters());
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                            // The counts are read after the run returns, so they are whatever the
                            // transporter operation left in the state, starting from the 0 and 0
                            // that the updateState above set.
                            AutoUpdateState state = getStateCopy();
                            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE,
                                    new AutoUpdateFinishedEvent(state.getTransporterUpdatedCount(), state.getTransporterTotal()));
                        });
            } else {
                failUpdate(execution, started, Lang.get("autoupdate.version.mismatch", expected, running));
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * The installation's transporters other than the one installed with the server, each with the tenant it is kept
     * in: the master tenant's, and a local tenant's own (not its copies of the master tenant's).
     */
    private List<Map.Entry<TransporterHost, String>> getRemoteTransporters() throws Exception {
        // The master tenant comes first, and the LinkedHashSet keeps that order and drops a repeat
        // if the known list contains it again; enabled tenants that are not remote follow.
        Set<String> tids = new LinkedHashSet<>(List.of(MultitenancyConstants.MASTER_TENANT_UUID));
        MultitenancyInfoService.getKnownTenantIdentifiers().stream()
                .filter(tid -> MultitenancyInfoService.isEnabled(tid) && !MultitenancyInfoService.isRemoteTenant(tid)).forEach(tids::add);
        List<Map.Entry<TransporterHost, String>> result = new ArrayList<>();
        for (String tid : tids) {
            // Each tenant's transporters are read as that tenant's system user.
            List<TransporterHost> all = new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) transporterService.getAllTransporters();
                }
            }.runAsSystem(tid);
            // Hosts with local true or with a master tenant vid are left out; each one kept is
            // paired with the tenant it was read in.
            all.stream().filter(th -> !Boolean.TRUE.equals(th.getLocal()) && th.getMasterTenantVid() == null)
                    .forEach(th -> result.add(Map.entry(th, tid)));
        }
        return result;
    }

    // ---------------------------------------------------------------- notifications

    /**
     * The address of the user who scheduled the update, or null when none is known.
     */
    @N
    public String getUserNotificationEmails() throws AutoUpdateServiceException {
        try {
            String email = settingsService.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_SCHEDULE_INITIATED_USER_EMAIL);
            // A blank setting gives null, and any other value is returned trimmed.
            return StringUtils.isBlank(email) ? null : email.trim();
        } catch (Exception e) {
            throw new AutoUpdateServiceException(e);
        }
    }

    /**
     * The addresses of every active user, comma separated (empty when none has one).
     */
    public String getAllUserNotificationEmails() throws AutoUpdateServiceException {
        try {
            // Runs as the master system user inside a resolver read; the LinkedHashSet keeps the
            // first-seen order and gives an address that several users share only once.
            List<String> emails = new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <V> V execute() {
                            Set<String> result = new LinkedHashSet<>();
                            for (User user : gr.getAll(User.class)) {
                                if (!user.isSystemUser() && !Boolean.TRUE.equals(user.getDeleted())
                                        && StringUtils.isNotBlank(user.getEmail())) {
                                    result.add(user.getEmail().trim());
                                }
                            }
                            return (V) new java.util.ArrayList<>(result);
                        }
                    });
                }
            }.runAsMasterSystem();
            // With no user addresses the list is empty and the result is an empty string.
            return String.join(",", emails);
        } catch (Exception e) {
            throw new AutoUpdateServiceException(e);
        }
    }

    /**
     * Reports the scheduled operations that were due while the product was updated.
     */
    public void notifySkippedOperations() throws AutoUpdateServiceException {
        try {
            AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
            int minutes = 0;
            // Counts the minutes from the last execution's start to its finish, or to now while it
            // is unfinished, truncated and floored at 0. For example, 10:00 to 10:07:50 gives 7;
            // with no execution or no start time the count is 0.
            if (execution != null && execution.getStarted() != null) {
                DateTime end = execution.getFinished() != null ? execution.getFinished() : DatetimeUtils.getCurrentDatetime();
                minutes = Math.max(0, (int) ((end.getMillis() - execution.getStarted().getMillis()) / 60000L));
            }
            final int minutesSpent = minutes;
            // Each integration gets null and the minute count, and reports each conflict through
            // the callback as a warning event.
            for (AutoupdateScheduledOperationManagementIntegration integration :
                    integrationLocatorService.getIntegrations(AutoupdateScheduledOperationManagementIntegration.class).getIntegrations()) {
                integration.handleAutoUpdateConflict(null, minutesSpent,
                        event -> alerter.eventWarning(EventConstants.SOURCE.AUTO_UPDATE, event));
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    private void persistState(AutoUpdateState.STATE state) {
        try {
            // Written as the master system user, so the setting always goes to the master tenant
            // whatever the caller's tenant; a failure is only logged, and the in-memory change
            // stands.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    settingsService.setValueSilent(SettingsConstants.SYSTEM_AUTO_UPDATE_STATE, state.name());
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
