/*
 * Starts and stops the active direct-connect server socket in response to tenant lifecycle steps,
 * license installs, SSL certificate installs, the debug-mode setting and application shutdown. The
 * server is started only for the master tenant and only when the license allows
 * ALLOW_CALL_TO_MOTHERSHIP. The wasLicensed field remembers the last license answer, so a license
 * event acts only on a change and a certificate reload needs both the old and the new answer to
 * allow it. tenantEnable passes this instance to alerter.addListenersForInstance only for the
 * master tenant.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    private ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Shared by the handlers: tenantAfterEnable writes it for every tenant, master-tenant license
     * events update it, and the license and certificate handlers read it.
     */
    private boolean wasLicensed = false;

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            alerter.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        boolean isMasterTenant = request.isMasterTenant();
        // The chained assignment runs for every tenant, not only the master, so the last tenant to
        // finish enabling decides the value of wasLicensed.
        boolean isLicensed = wasLicensed = licensingService.canDo(
                LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);
        if (isMasterTenant)
            alerter.l7info("service.active.dc.mt.enabled", isLicensed);

        if (canStart(isMasterTenant, isLicensed)) {
            // Startup is handed to the task executor under the system account instead of running
            // inside this lifecycle callback.
            taskExecutorService.queue(
                    Lang.get("service.active.dc.start.task.name"),
                    BasicAccountInfo.createSystem(),
                    factory -> activeDirectConnectServerSocketService.startServer(ActiveDirectConnectServerSocketService.START_REASON.TENANT_ENABLED)
            );
        }
    }

    private boolean canStart(boolean isMasterTenant, boolean isLicensed) {
        return isMasterTenant && isLicensed;
    }

    /**
     * Disabling the master tenant stops the whole server; any other tenant only triggers
     * stopByTenant for its own id.
     */
    @Override
    public void tenantAfterDisable(TenantLifecycleRequest request) {
        boolean isMasterTenant = request.isMasterTenant();
        alerter.l7info("service.active.dc.tenant.disabled", request.getTid(), request.getReason());
        if (isMasterTenant) {
            activeDirectConnectServerSocketService.stopServer(ActiveDirectConnectServerSocketService.STOP_REASON.TENANT_DISABLED);
        } else {
            activeDirectConnectServerSocketService.stopByTenant(request.getTid(), ActiveDirectConnectServerSocketService.STOP_REASON.TENANT_DISABLED);
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier());
        boolean isLicensed = licensingService.canDo(
                LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);

        // License events for other tenants are ignored entirely, and wasLicensed is left
        // unchanged.
        if (isMasterTenant) {
            alerter.l7info("service.active.dc.licence.changed", isLicensed, wasLicensed);
            // Acts only on a transition: false to true starts the server, true to false stops it,
            // and an unchanged answer does nothing; wasLicensed is updated afterwards either way.
            if (!wasLicensed && isLicensed) {
                activeDirectConnectServerSocketService.startServer(ActiveDirectConnectServerSocketService.START_REASON.LICENSE_CHANGED);
            } else if (wasLicensed && !isLicensed) {
                activeDirectConnectServerSocketService.stopServer(ActiveDirectConnectServerSocketService.STOP_REASON.LICENSE_CHANGED);
            }
            wasLicensed = isLicensed;
        }
    }

    @EventListener
    public void onCertificateChanged(InstallNewSslCertEvent event ) {
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(event.getTid());
        boolean isLicensed = licensingService.canDo(
                LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);

        alerter.l7info("service.active.dc.cert.changed", isLicensed, wasLicensed);
        // Needs the master tenant and a license both now and at the last recorded check; e.g.
        // isLicensed true with wasLicensed false logs the event but skips the reload.
        if (canStart(isMasterTenant, isLicensed) && wasLicensed) {
            activeDirectConnectServerSocketService.processOnCertificateChanged();
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Only the system.debug.mode.enabled key matters; Boolean.parseBoolean treats anything
        // other than "true" in any case, including null, as false.
        if (event.is("system.debug.mode.enabled")) {
            activeDirectConnectServerSocketService.setupDebugMode(Boolean.parseBoolean(event.getNewValue()));
        }
    }

    /**
     * Runs when the container destroys this bean, stopping the server with reason APP_STOPPED.
     */
    @PreDestroy
    public void destroyMe() {
        activeDirectConnectServerSocketService.stopServer(ActiveDirectConnectServerSocketService.STOP_REASON.APP_STOPPED);
    }

}
