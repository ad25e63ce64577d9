/*
 * Base class for discovery operations, supplying helpers around the main discovery work. These
 * cover exclusive locks on discovery items and hosts, pushing state changes and inventory
 * refreshes to tenants, progress reporting, and finding the hypervisor integration for a source
 * object. It also handles undoing or refreshing transporters and mapping proxy-transporter
 * failures to an event error. Tenant propagation happens only in multitenancy mode on the master
 * tenant, for items that can be assigned and are not yet assigned. Several helpers catch every
 * Throwable and only report it through alerter, so a failure in them does not stop the caller.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.alarmTracking.AlarmTrackingService;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.tenant.ChangeStateForLocalDIsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.core.event.EventError403;
import com.company.product.services.hypervisor.core.exception.DirectConnectTransporterServiceException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDiscoveryOperation {
    @Autowired
    protected LockService lockService;

    /**
     * Receives every error these helpers catch and swallow.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected TransporterService transporterService;

    @Autowired
    TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private AlarmTrackingService alarmTrackingService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Does nothing unless isDIBeAbleToAssignToTenant holds. Any Throwable, including one from the
     * request setters, is logged and not rethrown.
     */
    public void changeStateForDIsInTenant(DiscoveryItem di, boolean isRefresh, boolean isRefreshFailed, Alert alert) {
        try {
            if (isDIBeAbleToAssignToTenant(di)) {
                ChangeStateForLocalDIsRequest request = new ChangeStateForLocalDIsRequest()
                        .setDiscoverItemVid(InventoryTypeService.toVid(di))
                        .setRefresh(isRefresh)
                        .setRefreshFailed(isRefreshFailed)
                        .setAlert(alert);
                tenantInventoryDiscoverService.changeStateForDIsInTenant(request);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Public form that always binds the lock to the current thread and records the given reason.
     */
    public LockResult lockExclusively(DiscoveryItem di, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        return lockExclusively(di, owner, true, lockReason);
    }

    /**
     * Thread binding is chosen by the caller, and no lock reason is recorded.
     */
    protected LockResult lockExclusively(DiscoveryItem di, LockOwner owner, boolean bindToThread) throws LockServiceException {
        return lockExclusively(di, owner, bindToThread, null);
    }

    protected LockResult lockExclusively(DiscoveryItem di, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason)
            throws LockServiceException {
        LockResult lock = lockService
                .lock(LockRequest
                        .exclusive(
                                di,
                                owner,
                                bindToThread,
                                lockReason
                        )
                );
        // The lock result always goes through LockUtils.assertLocked, and its return value is what
        // callers get.
        return LockUtils.assertLocked(lock);
    }

    protected void refreshTenantInventory(DiscoveryItem di) {
        // The mode check is repeated inside isDIBeAbleToAssignToTenant. This outer check skips the
        // try block entirely on non-master tenants.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            try {
                if (isDIBeAbleToAssignToTenant(di)) {
                    // The request is sent async, so tenant inventories are refreshed without the
                    // caller waiting.
                    RefreshInventoryTenantsRequest request = (RefreshInventoryTenantsRequest) new RefreshInventoryTenantsRequest()
                            .setDiscoverItemVid(InventoryTypeService.toVid(di))
                            .setAsync(true);
                    tenantInventoryDiscoverService.refreshTenantInventory(request);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * All four conditions must hold. Example: on the master tenant with multitenancy on, an item
     * whose class supports assignment still returns false if MultiTenantUtils reports it as
     * already assigned.
     */
    private boolean isDIBeAbleToAssignToTenant(DiscoveryItem di) {
        return MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()
                && MultiTenantUtils.isDiscoveryItemSupportAssign(di.getClass())
                && !MultiTenantUtils.isAssignedDiscoveryItem(di);
    }

    /**
     * Alarm checking is a side task: any failure is logged and discovery continues.
     */
    protected void checkAndDisplayUnSupportedVersionProtectionAlarms(DiscoveryItem di, UnsupportedVersionTrackingAware item) {
        try {
            alarmTrackingService.checkAndDisplayUnSupportedVersionAlarms(di, item);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The account is captured when the listener is built, so every later progress callback runs as
     * system for that same tenant. Progress is reported on a 0 to 100 scale.
     */
    public ProgressListener getProgressListener(Event event, final DiscoveryItem di) {
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        return ProgressListener
                .create(0, 100, progress -> new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        // The two updates have separate try blocks, so a failure storing progress
                        // on the item still lets the event description update.
                        try {
                            hypervisorDiscoveryService.setProgress(di, progress);
                        } catch (HypervisorDiscoveryServiceException e) {
                            alerter.error(e);
                        }
                        try {
                            alerter.updateProgressAndDescription(event, progress, null);
                        } catch (EventServiceException e) {
                            alerter.error(e);
                        }
                        return null;
                    }
                }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
    }

    /**
     * Chooses the integration from the hypervisor type derived from the source instance.
     */
    protected HypervisorDiscoveryIntegration getIntegration(Object source) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(source);
        return getIntegration(typeInfo.getHvType());
    }

    private HypervisorDiscoveryIntegration getIntegration(CommonConstants.HvType hvType) {
        HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(hvType);
        // An unregistered hypervisor type fails with FeatureNotSupportedException instead of
        // returning null.
        if (integration == null) {
            throw new FeatureNotSupportedException("source type not supported");
        }
        return integration;
    }

    /**
     * Records what configuring a transporter actually did, so cleanupTransporter undoes only that.
     */
    public static class ConfigureTransporterResponse {
        public TransporterHost transporterHost;
        public boolean transporterWasCreated;
        public boolean transporterWasDeployed;

        public ConfigureTransporterResponse(TransporterHost transporterHost, boolean transporterWasCreated, boolean transporterWasDeployed) {
            this.transporterHost = transporterHost;
            this.transporterWasCreated = transporterWasCreated;
            this.transporterWasDeployed = transporterWasDeployed;
        }
    }

    /**
     * A null response is ignored. Only a transporter this operation created is removed, and it is
     * destroyed only if this operation also deployed it.
     */
    protected void cleanupTransporter(ConfigureTransporterResponse response) {
        if (response == null) {
            return;
        }

        if (response.transporterWasCreated) {
            try {
                RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
                        .setInstance(response.transporterHost)
                        .setDestroy(response.transporterWasDeployed)
                        .setDestroyDeployIsPending(false);
                // Removal runs synchronously, so cleanup is finished when this method returns.
                removeTransporterRequest.setAsync(false);
                transporterService.remove(removeTransporterRequest);
            } catch (TransporterServiceException ignored) {
            }
        }
    }

    /**
     * The exclusive lock is keyed by the host string, so detecting or deploying a transporter on
     * one host is serialized across callers.
     */
    protected LockResult lockHostForTransporterDetectionOrDeployment(final String host) throws Exception {
        LockRequest lockRequest = LockRequest.exclusive(
                host,
                LockOwner.create("Detect or deploy transporter"),
                Integer.valueOf(90),
                Integer.valueOf(10_000),
                LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER
        );
        LockResult lock = lockService.lock(lockRequest);
        LockUtils.assertLocked(lock);
        return lock;
    }

    /**
     * True when t itself is a connection exception, or when its innermost cause is the SSH
     * TimeoutException. Example: a wrapper around that TimeoutException returns true even though
     * the wrapper is not a connection exception.
     */
    protected boolean isConnectionException(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        return Utils.isConnectionException(t) || rootCause instanceof TimeoutException;
    }

    /**
     * No-op when the item has no proxy transporter. Otherwise it runs a synchronous,
     * user-initiated discovery that must upgrade an outdated transporter and is skipped if the
     * lock cannot be taken.
     */
    protected void doRefreshProxyTransporter(final DiscoveryItem di) throws DirectConnectTransporterServiceException {
        try {
            if (di.getProxyTransporterVid() != null) {
                TransporterHost transporterHost = (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());

                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(transporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                discoverRequest.setAsync(false).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
                discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
                discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());
                transporterService.discover(discoverRequest);
            }
        } catch (Throwable t) {
            // Every failure is wrapped in this type, which handleRefreshProxyTransporterFailed
            // uses to recognise proxy-refresh failures.
            throw new DirectConnectTransporterServiceException(t);
        }
    }

    /**
     * Returns an EventError403 only when the item has a proxy transporter and t is the wrapper
     * thrown by doRefreshProxyTransporter. In every other case it returns null, and a failing
     * transporter lookup is logged and also returns null.
     */
    protected EventError403 handleRefreshProxyTransporterFailed(final DiscoveryItem di, final Object typeName, final Throwable t) {
        try {
            if (di.getProxyTransporterVid() != null && t instanceof DirectConnectTransporterServiceException) {
                TransporterHost th = (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
                return new EventError403(di, typeName, th);
            }
        } catch (Throwable t1) {
            alerter.error(t1);
        }
        return null;
    }
}
