/*
 * Keeps a daily call home upload of support bundles scheduled or unscheduled in the master tenant.
 * On tenant enable it copies an external userdata setting into the settings store, then queues a
 * one-time task that calls initialize after the startup delay. Later changes to the autosend
 * setting and new license installs call initialize again. initialize removes the daily task under
 * the fixed periodicScheduleUuid and queues it again only when license and user settings allow.
 * Each daily run clears earlier scheduled bundles, checks that files can be sent, creates a new
 * bundle and then removes its record.
 */
package com.company.product.services.support.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.CanSendResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveAllSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.sql.Time;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for periodic call home uploads feature management. It reacts to relevant system events,
 * runs task for creating bundle periodically at certain time and sends created files with call
 * home vendor dialog.
 */
@Service
public class PeriodicBundleUploadService implements TenantLifecycleAware {

    // initialization delay after master startup (in seconds)
    private static final int INIT_DELAY = 120;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private SupportService supportService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private MessageNotificationSettingsResolver messageNotificationSettingsResolver;

    // unique periodic service identifier
    final String periodicScheduleUuid = UUID.randomUUID().toString();

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant sets up periodic uploads; other tenants do nothing in this block.
        if (request.isMasterTenant()) {
            // Runs before the initial task is queued, so any imported value is already in the
            // settings store when initialize reads it.
            collectSettingFromUserdataConfiguration();

            String name = Lang.get("services.support.task.initial");
            // A fresh id for each call lets the closure remove exactly this one-shot task after
            // its first run.
            String scheduleUuid = UUID.randomUUID().toString();

            // run initialization once, some time after startup
            taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(
                            scheduleUuid,
                            name,
                            ScheduleConstants.EveryType.SECOND,
                            INIT_DELAY,
                            null
                    ).beSilent(),
                    (TaskClosure) factory -> {
                        try {
                            initialize(null);
                        } catch (SettingServiceException e) {
                            alerter.error(e);
                        }

                        // task is running only once
                        taskExecutorService.removeTask(scheduleUuid);
                    }
            );
        }

        // Requires both startup and the master tenant, so a later re-enable of the master tenant
        // does not call addListenersForInstance again.
        if (request.isStartup() && request.isMasterTenant()) {
            // listens only in master tenant
            alerter.addListenersForInstance(this);
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Reacts only to the autosend flag; any other setting change returns at once.
        if (!"system.autosend.bundles".equals(event.getName())) {
            return;
        }

        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        try {
            // Passes the new value directly instead of reading the setting back. Boolean.valueOf
            // gives true only for "true" in any letter case, so null or any other text counts as
            // not allowed.
            initialize(Boolean.valueOf(event.getNewValue()));
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    @EventListener
    private void onLicenseInstalled(NewLicenseInstalledEvent event) {
        // Checks the tenant carried by the event, since a license may be installed for another
        // tenant.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }

        try {
            initialize(null);
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Decides and installs the daily upload schedule, keeping one saved start time so the run
     * happens at the same time of day across restarts. A null userAllowsExternal means the stored
     * autosend flag is read, and that flag defaults to true when absent. SettingServiceException
     * propagates, and every caller here logs it through the alerter.
     */
    private void initialize(@N Boolean userAllowsExternal) throws SettingServiceException {
        alerter.l7info("services.support.periodic.init.start");

        String startTimeSaved = settingsService.getValue("system.autosend.bundles.start.time");
        DateTime startTime;
        // First run: the start time is set six hours from now and saved as milliseconds text. For
        // example, a first start at 10:00 gives a daily time of 16:00.
        if (startTimeSaved == null) {
            // first time settings, setting initial data
            startTime = DateTime.now().plusHours(6);
            settingsService.setValue("system.autosend.bundles.start.time", String.valueOf(startTime.getMillis()));

            alerter.l7info("services.support.periodic.initial.time", startTime);
        } else {
            // Parsed back as epoch milliseconds, the format written in the branch above.
            startTime = new DateTime(Long.valueOf(startTimeSaved));
        }

        // user allows external call home / autosend
        boolean userAllows = userAllowsExternal != null ? userAllowsExternal : settingsService.getBooleanValue("system.autosend.bundles", true);

        boolean licenseAllows = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_AUTOSEND_BUNDLES, false);
        boolean licenseExpired = licensingService.isExpiredLicense();

        // Removed before any checks, so a disallowed or expired state leaves no daily task behind,
        // and an allowed state queues it anew under the same id with the current start time.
        taskExecutorService.removeTask(periodicScheduleUuid);

        // A license without the autosend right forces the stored flag to false. An expired license
        // or a user opt-out only leaves the task unscheduled and keeps the flag as it is.
        if (!licenseAllows) {
            // license don't allow => disable
            settingsService.setValueSilent("system.autosend.bundles", Boolean.FALSE.toString());
        } else {
            if (userAllows && !licenseExpired) {
                // periodic service, created after startup
                // run daily at saved time
                String name = Lang.get("services.support.task.periodic");
                // Wraps the full saved instant; the schedule receives it as its time of day,
                // together with the JVM default time zone id.
                Time startTimeOfDay = new Time(startTime.getMillis());

                taskExecutorService.queueUnique(
                        name,
                        BasicAccountInfo.createMasterSystem(),
                        Schedule.createDaily(
                                periodicScheduleUuid,
                                name,
                                startTimeOfDay,
                                null,
                                TimeZone.getDefault().getID(),
                                127,
                                null
                        ).beSilent(),
                        (TaskClosure) factory -> handleBundleSending()
                );
            }
        }

        alerter.l7info("services.support.periodic.init", userAllows, licenseAllows, licenseExpired);
    }

    private void collectSettingFromUserdataConfiguration() {
        // Catches Throwable, so a failure while importing does not stop tenant enable from queuing
        // the initial task.
        try {
            // read external
            Boolean configValue = userdataSettingsService.getBooleanValue("callhome.autosendBundles", null);

            // A value found in userdata overrides the stored flag once and is then deleted from
            // userdata, so later startups keep whatever the flag has become since.
            if (configValue != null) {
                alerter.l7info("services.support.periodic.found.config", configValue);

                // external regarded
                settingsService.setValueSilent("system.autosend.bundles", configValue.toString());
                // remove that param from user properties
                userdataSettingsService.removeSettings("callhome.autosendBundles");
            }
        } catch (Throwable t) {
            // don't accept error here
            alerter.error(t);
        }
    }

    private void handleBundleSending() {
        alerter.l7info("services.support.periodic.start");

        // remove old bundles
        try {
            // Old scheduled bundles are cleared first, even when sending later turns out to be
            // impossible; a failure here is logged and the run continues.
            supportService.removeAll(new RemoveAllSupportBundleRequest(SupportBundle.TARGET.CALL_HOME_SCHEDULED));
        } catch (SupportServiceException e) {
            alerter.error(e);
        }

        // first check if it is even possible to send files
        CanSendResponse response = callHomeDialogService.canSendFiles();

        // Stops before any bundle is created when call home cannot send files.
        if (!response.isCanSend()) {
            alerter.l7warn("services.support.periodic.cannot.send");

            return;
        }

        String backEmail = resolveBackEmail();

        // to create some bundle
        CreateSupportBundleRequest request = new CreateSupportBundleRequest()
                .setTargetEmail(null)
                .setBackEmail(backEmail)
                .setDescription(Lang.getEnglish("services.support.periodic.description"))
                .setLogCollectionTarget(CreateSupportBundleRequest.LOG_COLLECTION_TARGET.NONE)
                .setDatabaseCollectionTarget(CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.NONE)
                .setRepositoryMetadataCollectionTarget(CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET.NONE)
                .setSystemInfoCollectionTarget(CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.ALL)
                .setSubsystemCollectionTarget(CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.ALL_TENANTS)
                .setTarget(SupportBundle.TARGET.CALL_HOME_SCHEDULED);

        // Declared outside the try so the finally block can see it; it stays null when create
        // throws, and then nothing is removed.
        SupportBundle createdBundle = null;

        try {
            // The request collects system info, plus subsystem data for all tenants, but no logs,
            // database or repository metadata, and it has no target email.
            createdBundle = supportService.create(request);
        } catch (SupportServiceException e) {
            alerter.error(e);
        } finally {
            if (createdBundle != null) {
                try {
                    // Deletes the bundle record as soon as create returns, so scheduled bundles do
                    // not pile up between runs; a removal failure is only logged.
                    supportService.remove(new RemoveSupportBundleRequest(createdBundle));
                } catch (SupportServiceException e) {
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Prefers the master admin's email and falls back to the default notification address when
     * that is null or empty. Any exception is logged, and whatever was found before it is
     * returned, which may be null.
     */
    private String resolveBackEmail() {
        // BackEmail
        String backEmail = null;

        try {
            // 1. level - master admin
            User user = authenticationInfoService.getMasterAdminUser();

            if (user != null) {
                backEmail = user.getEmail();
            }

            // 2. level - email default
            if (backEmail == null || backEmail.isEmpty()) {
                backEmail = messageNotificationSettingsResolver.getDefaultAddress();
            }
        } catch (Exception e) {
            alerter.error(e);
        }

        return backEmail;
    }

}
