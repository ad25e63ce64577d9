/*
 * Reacts to platform events across the product auto-update lifecycle, with most listeners catching
 * their own exceptions and passing them to the alerter instead of rethrowing. When the master
 * tenant is enabled, it queues a recurring update-check task and reloads the update schedule. An
 * update start disables all schedules, and a failure re-enables them, emails a failure notice and
 * reports skipped operations. A finished update emails a summary chosen by the transporter count.
 * Scheduled and rescheduled updates mail users only when a setting allows it, while login and
 * bundle import can clear the stored last-check setting.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.autoupdate.core.event.DownloadInstallerFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductFailedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductRescheduledEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductScheduledEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.autoupdate.core.operation.ReloadUpdateScheduleOperation;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.event.TenantInitializationCompletedEvent;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.sql.Time;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AutoUpdateEventHandlingService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;
    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private ReloadUpdateScheduleOperation reloadUpdateScheduleOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private MessageNotificationService messageNotificationService;

    @Autowired
    protected ScheduleService scheduleService;

    /**
     * Runs after field injection, so the alerter is already set when this instance is passed to
     * it.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(
        TenantLifecycleRequest request) {
        // Only the master tenant triggers this, so other tenants never queue the check task or
        // reload the schedule; the check task is queued before the schedule reload runs.
        if (request.isMasterTenant()) {
            checkProductUpdateAvailablePeriodically();
            reloadUpdateScheduleOperation.run();
        }
    }

    @EventListener
    public void onTenantInitializationCompleted(TenantInitializationCompletedEvent event) {
        try {
            // A failure here is reported to the alerter and not rethrown, so it does not propagate
            // out of the tenant-initialization event.
            autoUpdateService.handleAutoUpdateStateOnStart();
        } catch (AutoUpdateServiceException e) {
            alerter.error(e);
        }
    }

    @EventListener
    private void onDownloadInstallerFinished(DownloadInstallerFinishedEvent event) {
        try {
            // Stores the installer's product version under the expect-to-version setting; a
            // settings failure goes to the alerter.
            settingsService.setValue("system.auto.update.expect.to.version", event.getProductVersion());
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    @EventListener
    private void onUpdateProductFailed(UpdateProductFailedEvent event) {
        // Runs before and outside both try blocks, so schedules disabled by onUpdateProductStarted
        // are restored even when the email or skipped-operations steps fail.
        scheduleService.enableAll();

        try {
            ProductVersion productVersion = VersionService.getProductVersion();
            String emailList = autoUpdateService.getUserNotificationEmails();

            // Mail is queued only when the recipient list is non-empty and the notification
            // service reports itself configured; otherwise nothing is sent and no error is raised.
            if (StringUtils.isNotEmpty(emailList) && messageNotificationService.isConfigured()) {
                messageNotificationService.queueNotification(
                        Lang.get("autoupdate.update.full.product.failed.email.subject"),
                        Lang.get("autoupdate.update.full.product.failed.email.message", productVersion.getProductName(), event.getFailureReason()), emailList, null, false);
            }
        } catch (Exception e) {
            // Catching every Exception keeps a version lookup or mail failure from skipping the
            // separate skipped-operations step below.
            alerter.error(e);
        }

        try {
            autoUpdateService.notifySkippedOperations();
        } catch (AutoUpdateServiceException e) {
            alerter.error(e);
        }
    }

    @EventListener
    private void onUpdateProductStarted(UpdateProductStartedEvent event) {
        // Schedules stay disabled until onUpdateProductFailed calls enableAll.
        scheduleService.disableAll();
    }

    @EventListener
    private void onAutoUpdateFinished(AutoUpdateFinishedEvent event) {
        try {
            String emailList = autoUpdateService.getUserNotificationEmails();

            if (emailList != null) {
                String message = "";
                // Picks the text by transporter total: 0 uses the no-remote-transporter key, 1 the
                // singular key, anything else the plural key; for example updated 2 of total 3
                // gives the plural key with (2, 3). Multitenancy mode uses the .mt variant of each
                // key.
                if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                    message = event.getTransporterTotal() == 0
                              ? Lang.get("autoupdate.update.full.product.finished.email.message.without.remote.transporter.mt")
                              : event.getTransporterTotal() == 1
                                ? Lang.get("autoupdate.update.full.product.finished.email.message.mt", event.getTransporterUpdatedCount(), event.getTransporterTotal())
                                : Lang.get(
                                    "autoupdate.update.full.product.finished.email.message.plural.mt",
                                    event.getTransporterUpdatedCount(), event.getTransporterTotal());
                } else {
                    message = event.getTransporterTotal() == 0
                                 ? Lang.get("autoupdate.update.full.product.finished.email.message.without.remote.transporter")
                                 : event.getTransporterTotal() == 1
                                     ? Lang.get("autoupdate.update.full.product.finished.email.message", event.getTransporterUpdatedCount(), event.getTransporterTotal())
                                     : Lang.get(
                                         "autoupdate.update.full.product.finished.email.message.plural",
                                         event.getTransporterUpdatedCount(), event.getTransporterTotal());
                }

                messageNotificationService.queueNotification(
                        Lang.get("autoupdate.update.full.product.finished.email.subject"), message,
                        emailList, null, false);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        // Kept in its own try, so skipped operations are still reported when building or queuing
        // the email fails.
        try {
            autoUpdateService.notifySkippedOperations();
        } catch (AutoUpdateServiceException e) {
            alerter.error(e);
        }
    }


    @EventListener
    private void onUpdateProductScheduledEvent(UpdateProductScheduledEvent event) {
        try {
    	  	// Opt-in setting that defaults to false, so with no stored value the method returns
    	  	// before looking up any recipients.
    	  	boolean notifyUsers = settingsService.getBooleanValue("system.auto.update.scheduled.notify.users", false);
    	  	if (!notifyUsers) {
    	  	    return;
    	  	}

            // Uses the all-users list here, not the list read by the failed and finished handlers.
            String emailList = autoUpdateService.getAllUserNotificationEmails();
            DateTime start = event.getStart();
            // The scheduled start time is rendered as a string with the locale timestamp format
            // and inserted into the localized message.
            String value = RenderingUtils.prettyDate(start, LocaleUtils.getTimestampFormat9());

            if (StringUtils.isNotEmpty(emailList)) {
                messageNotificationService.queueNotification(Lang.get("autoupdate.update.product.scheduled.notify.users.email.subject"),
                        Lang.get("autoupdate.update.product.scheduled.notify.users.email.message", value), emailList, null, false);
            }

        } catch (Exception e) {
            alerter.error(e);
        }
    }

    @EventListener
    private void onUpdateProductRescheduledEvent(UpdateProductRescheduledEvent event) {
        try {
    	  	// Same flow as the scheduled handler, differing only in the rescheduled subject and
    	  	// message keys.
    	  	boolean notifyUsers = settingsService.getBooleanValue("system.auto.update.scheduled.notify.users", false);
    	  	if (!notifyUsers) {
    	  	    return;
    	  	}

            String emailList = autoUpdateService.getAllUserNotificationEmails();
            DateTime start = event.getStart();
            String value = RenderingUtils.prettyDate(start, LocaleUtils.getTimestampFormat9());

            if (StringUtils.isNotEmpty(emailList)) {
                messageNotificationService.queueNotification(Lang.get("autoupdate.update.product.rescheduled.notify.users.email.subject"),
                        Lang.get("autoupdate.update.product.rescheduled.notify.users.email.message", value), emailList, null, false);
            }
            
        } catch (Exception e) {
            alerter.error(e);
        }
    }


    @EventListener
    private void onUserLoggedIn(UserLoginEvent event) {
        try {
            // Reads the state from the copy returned by getStateCopy.
            AutoUpdateState.STATE state = autoUpdateService.getStateCopy().getState();
            // Only the ABSENT state clears the stored last-check value; any other state leaves it
            // unchanged.
            if (AutoUpdateState.STATE.ABSENT.equals(state)) {
                settingsService.setValue("system.product.update.last.check", null);
            }
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    @EventListener
    private void onBundleImportFinish(BundleImportFinishedEvent event) {
        try {
            // Both steps share one try, so when clearing the setting throws, dismissState is
            // skipped and the error goes to the alerter.
            settingsService.setValue("system.product.update.last.check", null);
            autoUpdateService.dismissState();
        } catch (Exception e) {
            alerter.error(e);
        }
    }


    private void checkProductUpdateAvailablePeriodically() {
        // The localized task name is both the schedule name and the key passed to queueUnique.
        String nameCheckAvailable = Lang.get("autoupdate.check.product.update.available.every.24h.task");

        // The daily time of day is taken from the current moment in the JVM default time zone, and
        // the schedule is marked with runNow and beSilent.
        Schedule scheduleCheckAvailable = Schedule
            .createDaily(nameCheckAvailable, new Time(DateTime.now().getMillis()), null,
                TimeZone.getDefault().getID(), 127, null)
            .runNow()
            .beSilent();

        // Runs under the master system account; catching Throwable sends any error from
        // checkUpdate to the alerter instead of letting it leave the task.
        taskExecutorService.queueUnique(nameCheckAvailable, BasicAccountInfo.createMasterSystem(), scheduleCheckAvailable,
            factory -> {
                try {
                    autoUpdateService.checkUpdate();
                }
                catch (Throwable t) {
                    alerter.error(t);
                }
            });
    }
}
