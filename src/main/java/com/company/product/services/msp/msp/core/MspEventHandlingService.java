/*
 * Reacts to master-tenant lifecycle calls and application events to keep the MSP listener, a
 * periodic ping thread and the remote tenants' branding in line with license and settings. On
 * master startup it registers itself for events and reconciles listening with the license; every
 * master enable restarts the ping thread, which disable and product update stop. License and
 * limited-mode events go through updateMspListeningState, which starts or shuts the listener when
 * the permission and the listening state disagree. Port events lead to a restart through
 * MspConnectionService, and branding changes are sent as MSPInfo to connected tenants.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.event.MspLicenseNotSupportedAlarm;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspEventHandlingService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private MspConnectionService mspConnectionService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The last port seen in settings changes, -1 before any; it is static and volatile so every
     * instance and thread compares against the same value, and saving the same port again does not
     * restart.
     */
    private static volatile int mspListeningPort = -1;

    /**
     * The running ping thread, or null when none runs.
     */
    private PingRemoteTenantsThread remoteTenantPingThread;

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !request.isMasterTenant()) {
            return;
        }

        // Event registration and the forced reconcile happen only at startup; later enables only
        // restart the ping thread.
        if (request.isStartup()) {
            alerter.addListenersForInstance(this);
            // startup=true makes the reconcile run even when the state already matches, but a
            // startup without permission neither shuts down nor raises an alarm.
            updateMspListeningState(true, false);
        }

        schedulePeriodicPingForRemoteTenants();
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Unlike tenantEnable, there is no multitenancy check here; the null check avoids stopping
        // a thread that was never started.
        if (!request.isMasterTenant() || remoteTenantPingThread == null) {
            return;
        }

        shutdownPingThread();
    }

    private void schedulePeriodicPingForRemoteTenants() {
        // Any existing thread is stopped first, so two ping threads never run side by side.
        if (remoteTenantPingThread != null) {
            shutdownPingThread();
        }

        remoteTenantPingThread = new PingRemoteTenantsThread(mspConnectionService, alerter);
        remoteTenantPingThread.start();
    }

    private void shutdownPingThread() {
        remoteTenantPingThread.shutdown(remoteTenantPingThread, null, Lang.toKey("services.msp.task.ping.stop"));
        // Clearing the reference lets the null checks elsewhere see that no thread runs.
        remoteTenantPingThread = null;
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onNewLicenseInstalled(final NewLicenseInstalledEvent event) {
        // The master check uses the tenant the license was installed for, not the current context.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }

        updateMspListeningState(false, false);
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onUpdateProductStartedEvent(final UpdateProductStartedEvent event) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()
                || remoteTenantPingThread == null) {
            return;
        }

        shutdownPingThread();
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onLimitedModeEnter(final LimitedModeEnter event) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        updateMspListeningState(false, true);
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onMspPortSetupReady(final MspStartListeningConnectionEvent event) {
        // There is no tenant or license check here; restart performs those. The restart is skipped
        // when the server already runs on the configured port.
        final Integer settingPort = settingsService.getIntegerValue("system.msp.console.listening.port");
        if (RemoteTenantConnectionInfoService.isRunningWith(settingPort)) {
            return;
        }

        mspConnectionService.restart(new MSPConnectionRequest().setPortChanged(settingPort));
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onSettingChanged(final SettingChangedEvent event) {
        // Only the master reacts; multitenancy and license are checked later inside restart.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        if (event.is("system.msp.console.listening.port")) {
            // A non-numeric value makes parseInt throw, which propagates to the event dispatcher.
            final int newMspListeningPort = Integer.parseInt(event.getNewValue());
            if (newMspListeningPort != mspListeningPort) {
                mspListeningPort = newMspListeningPort;
                mspConnectionService.onPortChanged(mspListeningPort);
            }
            return;
        }
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onBrandingChanged(final BrandingChangedEvent event) {
        // Only multitenancy is checked here; the license check follows in
        // updateBrandingForAllRemoteTenants, and there is no master check.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        updateBrandingForAllRemoteTenants();
    }

    private void updateBrandingForAllRemoteTenants() {
        final boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false);
        if (!canDo) {
            return;
        }

        try {
            // Product name, email, phone and website are gathered into one MSPInfo, so each
            // connected tenant gets the full set in a single notice.
            final BrandingInfo webSettings = brandingResolver.getWebSettings();

            final MSPInfo mspInfo = new MSPInfo().setName(brandingResolver.getProductName())
                    .setContactEmail(webSettings.getContactEmail())
                    .setContactPhone(webSettings.getContactPhone())
                    .setWebsite(webSettings.getWebsiteUrl());

            mspConnectionService.updateMSPInfoForAllRemoteTenants(mspInfo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Permission is the license flag with limited mode forcing it off. Outside startup nothing
     * happens when permission equals the listening state. Example: the license is lost while
     * listening, so the listener shuts down and the alarm is raised; the license is gained while
     * idle, so the alarm is dismissed and listening starts. At startup, permission always calls
     * start, even if already listening.
     */
    private void updateMspListeningState(final boolean startup, final boolean isOnLimitedMode) {
        final boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false) && !isOnLimitedMode;
        final boolean mspListening = RemoteTenantConnectionInfoService.isMSPListening();

        alerter.l7info("services.msp.update.msp.listening.state", startup, isOnLimitedMode, canDo, mspListening);

        if (!startup && canDo == mspListening) {
            return;
        }

        try {
            if (!canDo) {
                if (!startup) {
                    // The boolean result of shutdown is ignored; the alarm is raised whether or
                    // not the shutdown succeeded.
                    mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
                    alerter.alarmWarning(EventConstants.SOURCE.MSP, new MspLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
                }
            } else {
                alerter.dismissAlarmsWithName(MspLicenseNotSupportedAlarm.class);
                mspConnectionService.start();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
