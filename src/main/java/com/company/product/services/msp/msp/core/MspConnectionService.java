/*
 * Controls the listening socket that remote tenants connect to on the master tenant. It starts the
 * socket, restarts it after a port or certificate change, shuts it down, and pushes MSP contact
 * details and pings to connected tenants. A restart first runs the shared shutdown path: it
 * notifies each connected enabled tenant of the reason, disconnects it, force-closes any remaining
 * connections and stops the server, and only then listens again. The public methods other than
 * onPortChanged catch every Throwable and report it through the alerter instead of propagating it,
 * so callers see failure only through shutdown's boolean result.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor taking all five final fields, which Spring uses for injection.
 */
@AllArgsConstructor
@Service
public class MspConnectionService {

    private final MspPreLoadService mspPreLoadService;
    private final TenantService tenantService;
    private final RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
    private final LicensingService licensingService;
    @Qualifier("AlerterMSPConnection")
    private final Alerter alerter;

    /**
     * Restarts only when the static readiness check accepts the new port; the request carries the
     * port so shutdownMSP sends port-change notices rather than none.
     */
    public void onPortChanged(int newListeningPort) {
        final boolean isMspSocketReadyForRestart = RemoteTenantConnectionInfoService.isMSPSocketReadyForRestart(newListeningPort);
        if (isMspSocketReadyForRestart) {
            restart(new MSPConnectionRequest().setPortChanged(newListeningPort));
        }
    }

    public void restart(final MSPConnectionRequest request) {
        try {
            // A restart is silently skipped unless multitenancy is on, this is the master tenant
            // and the license allows remote tenants.
            if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant() || !licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false)) {
                return;
            }

            // Tenants are notified and disconnected before listening resumes; the certificate flag
            // is passed on to initializeListening as well.
            shutdownMSP(request);
            remoteTenantConnectionInfoService.initializeListening(request.isCertificateChanged());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Starts listening with no prior shutdown and no tenant or license checks of its own, so
     * callers must decide whether listening is allowed.
     */
    public void start() {
        try {
            remoteTenantConnectionInfoService.initializeListening(false);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns true whenever shutdownMSP completes without throwing, including when it returned
     * early because this is not the master or nothing was listening.
     */
    public boolean shutdown(final MSPConnectionRequest.MSPInstallmentType type) {
        try {
            shutdownMSP(new MSPConnectionRequest().setType(type));

            return true;
        } catch (Throwable t) {
            alerter.error(t);
        }

        return false;
    }

    public void updateMSPInfoForAllRemoteTenants(final MSPInfo mspInfo) {
        try {
            // Only enabled tenants that the connection service reports as connected get the
            // notice; a failure for one tenant is logged and the loop moves on to the next.
            final Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
            tenants.stream()
                    .filter(tenant -> remoteTenantConnectionInfoService.isConnected(tenant.getUuid()))
                    .forEach(connectedTenant -> {
                        try {
                            mspPreLoadService.notifyMspInfoChange(connectedTenant.getUuid(), mspInfo.getName(), mspInfo.getContactEmail(), mspInfo.getContactPhone(), mspInfo.getWebsite());
                        } catch (MspManagementException e) {
                            alerter.error(e);
                        }
                    });
        } catch (Throwable throwable) {
            alerter.error(throwable);
        }
    }

    /**
     * Does nothing unless multitenancy is on, this is the master and the server is listening;
     * unlike restart it skips the license check, so it still runs after the permission is lost,
     * and its exceptions reach the caller.
     */
    private void shutdownMSP(final MSPConnectionRequest request) throws Exception {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        if (!RemoteTenantConnectionInfoService.isMSPListening()) {
            return;
        }

        // Notify every connected remote tenant of the reason, then disconnect it
        final Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
        tenants.stream()
                .filter(tenant -> remoteTenantConnectionInfoService.isConnected(tenant.getUuid()))
                .forEach(t -> {
                    try {
                        // The notice is chosen in priority order: certificate change, then port
                        // change (-1 means no port change), then update. With none of these set,
                        // the tenant is disconnected without a notice; a request with the
                        // certificate flag and a new port sends only the SSL notice.
                        if (request.isCertificateChanged()) {
                            mspPreLoadService.notifySslCertificateChange(t.getUuid());
                        } else if (request.getPortChanged() != -1) {
                            mspPreLoadService.notifyMspRestartListening(t.getUuid(), request.getPortChanged());
                        } else if (request.isUpdate()) {
                            mspPreLoadService.notifyMspRestartListening(t.getUuid(), -1);
                        }

                        // If a notice throws, this disconnect is skipped for that tenant, which
                        // leaves it to the forced shutdown below.
                        remoteTenantConnectionInfoService.disconnectRemoteTenant(t.getUuid(), request.isCertificateChanged());
                    } catch (MspManagementException e) {
                        alerter.error(e);
                    }
                });

        remoteTenantConnectionInfoService.forceShutdownAllConnectionIfAny();

        // The state is marked STOP_IN_PROGRESS before the server is stopped, after all per-tenant
        // disconnects.
        RemoteTenantConnectionInfoService.updateMSPState(RemoteTenantConnectionInfoService.MSP_SOCKET_STATE.STOP_IN_PROGRESS, alerter);
        alerter.l7info("services.msp.stop.listening.connection.from.remote.tenant.start");
        RemoteTenantConnectionInfoService.shutdownMSPServer(alerter);
    }

    /**
     * Reads connected uuids straight from the connection service rather than the tenant list; an
     * unchecked failure in one ping ends the loop for the rest and is logged once.
     */
    public void sendPingToAllRemoteTenants() {
        try {
            Collection<String> uuids = remoteTenantConnectionInfoService.getConnectedTenantUuids();
            uuids.forEach(mspPreLoadService::sendPing);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
