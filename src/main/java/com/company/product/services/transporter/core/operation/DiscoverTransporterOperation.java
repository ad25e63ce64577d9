/*
 * Discovers, deploys, upgrades and probes transporter hosts, and turns each outcome into host
 * state, alarms or alerts. The public entry points build a progress listener, which also posts a
 * start event unless the request is silent, and pass it on to doDiscovery. doDiscovery takes an
 * exclusive discovery lock and runs the integration's prepare step. It then may inject a key,
 * discovers the instance, and upgrades and rediscovers it when outdated, before mapping the result
 * through handleDiscoveryResponse and setting the host state. The ping methods probe a host
 * without locking it and translate probe errors into the response enums. When a failure happens
 * inside a locked section, the code raises an alarm or alert, runs integration cleanup, marks the
 * host inaccessible if the lock was held, and rethrows the error wrapped.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants.ERROR;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.transporter.TransporterConstants.TRANSPORTER_CONNECTION_ERROR;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest.ProbeTransporterRequestBuilder;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventErrorPvma1;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn5;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn6;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService.CheckJournalStatusResponse;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest.UPGRADE_MODE;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.event.EventError119;
import com.company.product.services.transporter.core.event.EventError152;
import com.company.product.services.transporter.core.event.EventError175;
import com.company.product.services.transporter.core.event.EventError338;
import com.company.product.services.transporter.core.event.EventError339;
import com.company.product.services.transporter.core.event.EventError60;
import com.company.product.services.transporter.core.event.EventError62;
import com.company.product.services.transporter.core.event.EventError65;
import com.company.product.services.transporter.core.event.EventError66;
import com.company.product.services.transporter.core.event.EventError67;
import com.company.product.services.transporter.core.event.EventError68;
import com.company.product.services.transporter.core.event.EventError74;
import com.company.product.services.transporter.core.event.EventError88;
import com.company.product.services.transporter.core.event.EventNovpn5;
import com.company.product.services.transporter.core.event.EventNovpn51;
import com.company.product.services.transporter.core.event.EventNovpn52;
import com.company.product.services.transporter.core.event.EventRtr34;
import com.company.product.services.transporter.core.event.EventRtr35;
import com.company.product.services.transporter.core.event.EventRtr37;
import com.company.product.services.transporter.core.event.EventRtr38;
import com.company.product.services.transporter.core.event.NoVpn3;
import com.company.product.services.transporter.core.event.NoVpn4;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.event.TransporterDeployedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdateStartedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdatedEvent;
import com.company.product.services.transporter.core.exception.InsufficientPermissionsException;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.exception.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse.RESULT;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService.DISCOVER_RESULT;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo.CHANGE_STATUS;
import com.company.product.services.transporter.transporterHost.model.StateInfo.STATUS;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.encryption.EncryptionUtils;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.constants.RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER;
import static com.company.product.services.core.progress.ProgressListener.create;
import static com.company.product.services.inventory.core.MultiTenantUtils.isAssignedTransporter;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMasterTenant;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMultitenancyModeEnabled;
import static com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse.RESULT.SUCCEEDED;
import static com.company.product.services.transporter.discovery.TransporterDiscoveryService.DISCOVER_RESULT.HOST_NO_ROUTE;
import static com.company.product.services.transporter.discovery.TransporterDiscoveryService.DISCOVER_RESULT.OK;
import static com.company.product.services.transporter.transporterHost.model.StateInfo.CHANGE_STATUS.CREATE_PENDING;
import static com.company.product.services.transporter.transporterHost.model.TransporterHost.TYPE.GENERIC;
import static com.company.product.services.transporter.transporterHost.model.TransporterHost.TYPE.PHYSICAL;
import static com.company.product.services.transporter.transporterHost.model.TransporterHost.TYPE.VMAGENT;
import static com.company.product.services.transporter.transporterHost.model.TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.DatetimeUtils.getCurrentDatetime;
import static java.util.stream.Stream.concat;

/**
 * Spring component whose own fields are injected services and two static lock owners. Concurrent
 * discoveries of the same host are kept apart by the lock service, not by state held in this
 * object.
 */
@Component
public class DiscoverTransporterOperation extends AbstractTransporterOperation {

    /**
     * These injected services cover event progress updates, probing and discovery, tenant
     * propagation, version limits, and IO filter and journal service handling.
     */
    @Autowired private EventService eventService;
    @Autowired private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired private TenantTransporterDiscoverService tenantTransporterDiscoverService;
    @Autowired private TransporterVersionService transporterVersionService;
    @Autowired private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Lock owners that name the operation holding a host's lock. Deployment and discovery use
     * different owners and reasons, and doDiscovery checks a proxy's lock reasons for
     * DISCOVER_TRANSPORTER before it goes on.
     */
    private static final LockOwner LOCK_OWNER_DEPLOY = toLockOwner(
            Lang.get("services.transporter.lock.deployment"));
    private static final LockOwner LOCK_OWNER_DISCOVER = toLockOwner(
            Lang.get("services.transporter.lock.discovery"));


    /**
     * Plain discovery with no forced key injection. Progress runs over the full listener range
     * and, unless the request is silent, a start event is posted first.
     */
    public void discover(DiscoverTransporterRequest request) throws TransporterServiceException {
        ProgressListener pl = createProgressListenerForDiscovery(
                request.getTransporterHost(), request.isSilent());
        doDiscovery(request, pl);
    }

    /**
     * First checks for an existing VM agent within the 5–30 progress span, and only continues to a
     * key-injecting discovery (30–100) when the check returns false. True means an agent was found
     * and the host was already marked inaccessible with an alarm. Null means the host lock could
     * not be taken, and discovery is then skipped without an error.
     */
    public void injectKeyAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {
        ProgressListener pl = createProgressListenerForDiscovery(
                request.getTransporterHost(), request.isSilent());
        //check whether the VM agent already exists on the host
        Boolean result = checkVMAgentExistingOnHost(request.getTransporterHost(),request.getProxyTransporterHost(),pl.withSpan(5,30));
        // The result is a Boolean, not a boolean. Testing for null first keeps the lock-failure
        // case from being unboxed and from starting discovery.
        if(result!=null && !result){
            doDiscovery(request, pl.withSpan(30,100), true);
        }
    }

    /**
     * Deploys the transporter and then discovers it under one progress listener. The deploy step
     * gets the 0–90 range and discovery gets 90–100.
     */
    public void deployAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {
        ProgressListener pl = createProgressListenerForDiscovery(
                request.getTransporterHost(), request.isSilent());
        doDeployAndDiscover(request, pl);
    }

    /**
     * System-wide sweep that rediscovers, and where allowed upgrades, every outdated candidate
     * reported by the integrations.
     */
    public void discoverOutdatedTransporters() throws TransporterServiceException {
        doDiscoverOutdatedTransporters();
    }

    /**
     * HOST_NO_ROUTE is reported to ping callers as CONNECTION_REFUSED, matching how pingWithKey
     * merges the two. Any other value, null included, is returned unchanged.
     */
    private static TRANSPORTER_CONNECTION_ERROR forPing(TRANSPORTER_CONNECTION_ERROR error) {
        return error == TRANSPORTER_CONNECTION_ERROR.HOST_NO_ROUTE
                ? TRANSPORTER_CONNECTION_ERROR.CONNECTION_REFUSED
                : error;
    }

    /**
     * Probes a host given only as connection info; no stored host is read and no state is written.
     * A preshared key is derived only when a master password is supplied. Any throwable is logged
     * and turned into an OTHER error, so the caller always gets a response object.
     */
    public PingTransporterResponse ping(TransporterHostInfo hostInfo, String masterPassword) throws TransporterServiceException {
        PingTransporterResponse result = new PingTransporterResponse();

        try {
            String key = null;
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(hostInfo);

            // CERTIFICATE_NOT_YET_VALID does not count as a failure here. The host still answered,
            // so its identity data is returned together with that error.
            if (response.getError() != null &&
                    response.getError() != TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {
                PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error =
                        DtoHelperService.convertTo(
                                PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class,
                                forPing(response.getError()));
                // The failure path sets only the error and the host; UUID, fingerprint,
                // certificate and version stay unset.
                result
                        .setError(error)
                        .setHost(hostInfo.getHost());
            } else {
                if (response.getError() == TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {
                    result
                            .setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID);
                }
                if (!StringUtils.isEmpty(masterPassword)) {
                    // The key is built from the probed UUID and the master password, then
                    // hex-encoded. For example, with password "p" and UUID U it is the hex form of
                    // generatePresharedKey(U, "p"). With an empty password the key stays null.
                    byte[] keyInBytes = EncryptionUtils.generatePresharedKey(response.getUuid(), masterPassword);
                    key = DeployUtils.encodeHex(keyInBytes);
                }

                result
                        .setUuid(response.getUuid())
                        .setFingerprint(response.getFingerprint())
                        .setMasterPassword(masterPassword)
                        .setKey(key)
                        .setHost(hostInfo.getHost())
                        .setCertificate(response.getCertificate())
                        .setVersion(response.getVersion())
                        ;

            }
        } catch (Throwable t) {
            alerter.error(t);
            result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
        }
        return result;
    }

    /**
     * Probes a new or stored host using the request's retry and timeout settings, then checks the
     * result against what is stored. A host counts as new when its id is not valid. For an
     * existing host, the stored record supplies a null address and replaces a masked password.
     * Version limits and a fingerprint mismatch override the probe's own error, and exceptions are
     * logged and reported as OTHER.
     */
    public PingTransporterResponse ping(PingTransporterRequest request) throws TransporterServiceException {
        PingTransporterResponse result = new PingTransporterResponse();

        try {
            TransporterHost th = request.getTransporterHost();
            TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
            boolean isNew = !ValidationUtils.isValidId(th.getId());
            TransporterHost originalTh = null;
            if (!isNew) {
                originalTh = gr.get(TransporterHost.class, th.getId());
                if (th.getHost() == null) {
                    th.setHost(originalTh.getHost());
                }
            }

            String password = th.getRuntimeInfo().getPassword();
            String key = null;
            // The "$FAKE_PASSWORD$" marker means the caller did not send the real password, so the
            // stored one is used for key derivation. A new host has nothing stored, so the marker
            // is kept; later that blocks key derivation and is returned as a null master password.
            if (!isNew && "$FAKE_PASSWORD$".equals(password)){
                password = originalTh.getRuntimeInfo().getPassword();
            }
            // The request's single timeout value is used for both the connect timeout and the
            // write timeout.
            ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder().retries(request.getRetries())
                    .timeoutInMilliseconds(request.getTimeoutInMilliseconds())
                            .writeTimeoutInMilliseconds(request.getTimeoutInMilliseconds());

            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, proxyTransporterHost, builder);
            if (response.getError() == null) {
                // The probed version is written into the caller's host object itself before the
                // version checks run.
                th.getRuntimeInfo().setVersion(response.getVersion());
                boolean isOutdated  = th.isOutdated();
                boolean isTooNew = th.isTooNew();
                // Outdated only adds OUT_OF_DATE to the existing response and keeps its UUID,
                // fingerprint and certificate. Too new replaces the whole response with one built
                // from NEWER_VERSION alone, and wins when both apply.
                if (isOutdated) {
                    response.setError(TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE);
                }
                if (isTooNew) {
                    response = new ProbeTransporterResponse(TRANSPORTER_CONNECTION_ERROR.NEWER_VERSION);
                }

                if (response.isAvailable()) {
                    // The certificate is accepted when the host is new, the request skips state
                    // checks, any certificate is allowed, no fingerprint was stored (an unsecured
                    // host), or the probed fingerprint equals the stored one. Otherwise the
                    // response becomes CERTIFICATE_CHANGED and falls through to the generic error
                    // path below.
                    if (isNew || !request.isCheckState() || request.isAllowAnyCertificate() ||
                            StringUtils.isEmpty(originalTh.getRuntimeInfo().getFingerprint()) || // unsecured host
                            response.getFingerprint().equals(originalTh.getRuntimeInfo().getFingerprint())) {

                        // Where the key comes from: a real password derives a new one; failing
                        // that, an existing host with no stored password reuses its stored key.
                        // Example: an existing host sends the marker and has stored password "s".
                        // Password became "s" above, so the key is derived from the UUID and "s",
                        // and "s" is returned as the master password.
                        if (!StringUtils.isEmpty(password) && !"$FAKE_PASSWORD$".equals(password)) {
                            byte[] keyInBytes = EncryptionUtils.generatePresharedKey(
                                    response.getUuid(), password);
                            key = DeployUtils.encodeHex(keyInBytes);
                        }else if (!isNew && StringUtils.isEmpty(originalTh.getRuntimeInfo().getPassword())){
                            key = originalTh.getRuntimeInfo().getKey();
                        }

                        // This success return still carries any OUT_OF_DATE error set above,
                        // converted to the ping enum.
                        return result
                                .setUuid(response.getUuid())
                                .setFingerprint(response.getFingerprint())
                                .setMasterPassword("$FAKE_PASSWORD$".equals(password) ? null : password)
                                .setKey(key)
                                .setHost(th.getHost())
                                .setCertificate(response.getCertificate())
                                .setVersion(response.getVersion())
                                .setError(DtoHelperService.convertTo(
                                        PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class,
                                        forPing(response.getError())));
                    } else {
                        response = new ProbeTransporterResponse(TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_CHANGED);
                    }
                }
            }

            // Reached when the probe failed, the version was too new, the response was not
            // available, or the certificate changed. Only error, host and certificate are
            // returned.
            PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error =
                    DtoHelperService.convertTo(
                        PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class,
                        forPing(response.getError()));

            result
                    .setError(error)
                    .setHost(th.getHost())
                    .setCertificate(response.getCertificate())
                    ;
        } catch (Throwable t) {
            alerter.error(t);
            result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
        }

        return result;
    }

    /**
     * Maps the discovery service's result for a key-based connection, through an optional proxy,
     * onto the ping-with-key result. HOST_NO_ROUTE and CONNECTION_REFUSED both become
     * CONNECTION_REFUSED, and any value not listed becomes OTHER.
     */
    public PingWithKeyResponse pingWithKey(PingTransporterWithKeyRequest request) {
        TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
        DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(
                request.getTransporterHost(),
                proxyTransporterHost
        );
        RESULT result;
        switch (handleResult) {
            case OK:
                result = RESULT.OK;
                break;
            case CONNECTION_NOT_SECURE:
                result = RESULT.CONNECTION_NOT_SECURE;
                break;
            case CONNECTION_REFUSED:
            case HOST_NO_ROUTE:
                result = RESULT.CONNECTION_REFUSED;
                break;
            case HOST_UNREACHABLE:
                result = RESULT.HOST_UNREACHABLE;
                break;
            case CERTIFICATE_EXPIRED:
                result = RESULT.CERTIFICATE_EXPIRED;
                break;
            case CERTIFICATE_NOT_YET_VALID:
                result = RESULT.CERTIFICATE_NOT_YET_VALID;
                break;
            case CERTIFICATE_FORGED:
                result = RESULT.CERTIFICATE_FORGED;
                break;
            case CERTIFICATE_CHAIN_FORGED:
                result = RESULT.CERTIFICATE_CHAIN_FORGED;
                break;
            case CA_CERTIFICATE_ABSENT:
                result = RESULT.CA_CERTIFICATE_ABSENT;
                break;
            default:
                result = RESULT.OTHER;
                break;
        }

        return new PingWithKeyResponse(result);
    }

    /**
     * Same mapping as the request-based overload, for a bare host info. CA_CERTIFICATE_ABSENT has
     * no case here, so it falls through to OTHER.
     */
    public PingWithKeyResponse pingWithKey(TransporterHostInfo thi) {
        DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(thi);
        RESULT result;
        switch (handleResult) {
            case OK:
                result = RESULT.OK;
                break;
            case CONNECTION_NOT_SECURE:
                result = RESULT.CONNECTION_NOT_SECURE;
                break;
            case CONNECTION_REFUSED:
            case HOST_NO_ROUTE:
                result = RESULT.CONNECTION_REFUSED;
                break;
            case HOST_UNREACHABLE:
                result = RESULT.HOST_UNREACHABLE;
                break;
            case CERTIFICATE_EXPIRED:
                result = RESULT.CERTIFICATE_EXPIRED;
                break;
            case CERTIFICATE_NOT_YET_VALID:
                result = RESULT.CERTIFICATE_NOT_YET_VALID;
                break;
            case CERTIFICATE_FORGED:
                result = RESULT.CERTIFICATE_FORGED;
                break;
            case CERTIFICATE_CHAIN_FORGED:
                result = RESULT.CERTIFICATE_CHAIN_FORGED;
                break;
            default:
                result = RESULT.OTHER;
                break;
        }

        return new PingWithKeyResponse(result);
    }

    /**
     * Holds the deploy lock for the whole deployment and the discovery that follows, and releases
     * it only in finally. The host is marked CREATE_PENDING before discovery so that doDiscovery
     * treats it as new. A LockServiceException thrown before the lock is held is swallowed when
     * the request allows skipping. Any other failure is reported as an alarm or alert and rethrown
     * wrapped.
     */
    private void doDeployAndDiscover(DiscoverTransporterRequest request, ProgressListener pl) throws TransporterServiceException {
        LockResult lock = null;
        TransporterHost th = gr.reattach(request.getTransporterHost());
        boolean silent = request.isSilent();

        try {
            // The lock is taken before the host is touched. If this throws, lock stays null, and
            // the catch block uses that to tell a lock failure apart from a later one.
            lock = lockExclusively(th, LOCK_OWNER_DEPLOY, DEPLOY_TRANSPORTER);

            th = gr.reattach(th);
            transporterHostService.setStatus(th, STATUS.UPDATING);

            TransporterServiceIntegration integration = getIntegration(th);
            DateTime startTime = getCurrentDatetime();

            DeployTransporterResponse deployResponse = integration.deploy(
                    th, pl.withSpan(0, 90), request.getProxyTransporterHost());

            // Posts the deployed or added event. An unexpected deploy result throws here, and the
            // catch block then uses that exception's message as the alarm text.
            createPostDeployEvent(th, silent, startTime, deployResponse);

            // Only a deploy that produced a key replaces the stored key; a null key leaves the
            // existing one in place.
            if (deployResponse.getKey() != null) {
                transporterHostService.updateKey(th, deployResponse.getKeyAsString());
            }
            transporterHostService.setChangeStatus(th, CREATE_PENDING);

            // Discovery runs while the deploy lock is still held, and takes its own discovery lock
            // inside.
            doDiscovery(request, pl.withSpan(90, 100));
        } catch (Throwable t) {
            // The error is skipped silently only when locking itself failed and the request opted
            // in; the finally block still runs.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }

            try {
                Pair<String, String> alarmDescription = getAlarmDescription(t);
                // The preferred error target chooses between an alarm carrying the short reason
                // and an alert on the host carrying the full description. Both texts come from
                // getAlarmDescription.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(SOURCE.TRANSPORTER,
                            new EventError119(th, alarmDescription.getOne()).setTransient(silent));
                } else {
                    transporterHostService.attachAlert(
                            th,
                            new Alert(
                                    0L,
                                    Lang.get("services.transporter.update.alert.title4"),
                                    alarmDescription.getTwo())
                    );
                }
            } catch (TransporterHostServiceException e) {
                alerter.error(e);
            }

            // The host is set INACCESSIBLE only when this call held the lock, so a host locked by
            // another operation keeps its state.
            if (lock != null) {
                try {
                    transporterHostService.setState(th, STATE.INACCESSIBLE);
                } catch (TransporterHostServiceException e) {
                    alerter.error(e);
                }
            }

            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Discovery without forced key injection.
     */
    private void doDiscovery(DiscoverTransporterRequest request, ProgressListener pl) throws TransporterServiceException {
        doDiscovery(request, pl, false);
    }

    /**
     * Runs one discovery of a host. Before taking any lock it returns early if a
     * certificate-change alarm stops polling, a direct connection is pending, the proxy is being
     * discovered, or the integration declines. Otherwise it locks, prepares, may inject a key,
     * discovers, and upgrades and rediscovers an outdated host. It then reports the outcome and
     * updates state, the journal service and tenant copies.
     */
    private void doDiscovery(DiscoverTransporterRequest request, ProgressListener pl,boolean injectKey) throws TransporterServiceException {
        LockResult lock = null;
        TransporterHost th = gr.reattach(request.getTransporterHost());
        TransporterHost proxyTransporter = null;

        if (willStopCallToTransporter(th,request.isAcceptAllCertificateForTransporter())) {
            return;
        }

        // A pending direct connection also ends discovery before locking; a null direct-connect
        // status does not.
        if ((th.getDirectConnectStatus() != null) && (th.getDirectConnectStatus() ==TransporterHost.DIRECT_CONNECT_STATUS.PENDING)){
            return;
        }

        // The change flags are read once, before any work. The catch block uses these early values
        // for the alert title, while handleDiscoveryResponse reads them again from the host after
        // discovery.
        CHANGE_STATUS changeStatus = th.getStateInfo().getChangeStatus();
        boolean hasChanges = changeStatus.hasChanges();
        boolean changeIsPending = changeStatus.changeIsPending();
        boolean isNew = changeStatus.createIsPending();
        boolean silent = request.isSilent();
        TransporterServiceIntegration integration = null;
        PrepareForDiscoveryResponse prepareResponse = null;

        try {
            // The proxy comes from the request when given, otherwise from the host's deployment
            // info; null means a direct connection.
            if(Objects.isNull(request.getProxyTransporterHost())){
                proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);
            }else {
                proxyTransporter = request.getProxyTransporterHost();
            }
            if (proxyTransporter != null) {
                proxyTransporter = gr.reattach(proxyTransporter);
                // Only a proxy at a different address or port than the host is checked. If that
                // proxy holds a discovery lock, this run is skipped with an info log instead of
                // waiting, and finally runs with lock still null.
                if (!proxyTransporter.getHostBaseOnActiveDirectConnect().equals(th.getHostBaseOnActiveDirectConnect()) || !proxyTransporter.getPort().equals(th.getPort())){
                    LockedStatus lockedStatus = lockService.getLockedStatus(proxyTransporter);
                    boolean lockedByDiscovery = lockedStatus.getLockReasons().stream().anyMatch(i -> i == LOCK_REASON.DISCOVER_TRANSPORTER);
                    if (lockedByDiscovery) {
                        alerter.l7info(prefixedBy(th),"services.transporter.refresh.skip1",th.getName(),proxyTransporter.getName());
                        return;
                    }
                }
            }
            integration = getIntegration(th);
            if (!integration.canStartDiscovery(request)) {
                alerter.l7info(prefixedBy(th), "services.transporter.refresh.skip", th.getName());
                return;
            }

            alerter.l7info("services.transporter.discovery.start.dump",
                    request.getInitiator(), silent, changeStatus,
                    request.isSkipOnLockFail(), String.valueOf(th));

            // Exclusive discovery lock. A failure here leaves lock null so that the catch block
            // can honour isSkipOnLockFail.
            lock = lockExclusively(th, LOCK_OWNER_DISCOVER, DISCOVER_TRANSPORTER);

            th = gr.reattach(th);
            // The host status moves to UPDATING and its info is refreshed before the prepare step.
            // Progress is reported at 5 just before preparing.
            transporterHostService.setStatus(th, STATUS.UPDATING);
            transporterService.refreshTransporterInfo(th);

            DateTime startTime = getCurrentDatetime();

            pl.report(5);
            PrepareForDiscoveryRequest prepareRequest = new PrepareForDiscoveryRequest()
                    .setTransporterHost(th)
                    .setProgressListener(pl)
                    .setNew(isNew)
                    .setChangeIsPending(changeIsPending);
            // prepareResponse is kept so that cleanupFailedDiscovery can undo the preparation if
            // discovery fails or throws.
            prepareResponse = integration.prepareForDiscovery(prepareRequest);
            th = gr.reattach(th);

            // The missing-key test runs after preparation, on the host instance returned by the
            // reattach above.
            if(request.isInjectKeyIfNotExist() && th.getRuntimeInfo().getKey() == null){
                injectKey=true;
            }
            // Key injection runs only in production mode, and only when the discovery service
            // finds no duplicate transporter for this host and proxy. An INJECTED result stores
            // the returned key on the request's host; any other result leaves the key as it was.
            if(VersionService.isProductionMode() && injectKey && !transporterDiscoveryService.checkDuplicateTransporter(th,proxyTransporter)){
                DetectOrInjectKeyResponse injectKeyResponse = integration.injectKey(th, proxyTransporter);
                if(injectKeyResponse != null && injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)){
                    transporterHostService.updateKey(request.getTransporterHost(), injectKeyResponse.getKey());
                }
                th = gr.reattach(th);
            }
            // The request carries the key and accept-all-certificate choices and the proxy chosen
            // above.
            DiscoverPhysicalTransporterRequest discoverRequest = new DiscoverPhysicalTransporterRequest(
                    th, pl, request.isUseKeyForTransporter(), request.isAcceptAllCertificateForTransporter());
            discoverRequest.setProxyTransporterHost(proxyTransporter);
            DiscoverPhysicalTransporterResponse response;
            boolean isIoFilterNotSupportSSL = false;
            // IO filter daemons are discovered by the realtime replication service instead of the
            // generic discovery service. The flag is true only when a non-empty version is known
            // and is not below that service's constant version. It is passed to the daemon
            // discovery and also forces isOutdated below.
            if(VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
                 isIoFilterNotSupportSSL = (th.getRuntimeInfo() != null) && (th.getRuntimeInfo().getVersion()!=null) && (!th.getRuntimeInfo().getVersion().isEmpty())
                        && !realtimeReplicationJobService.isIoFilterVersionLessThanConstantVersion(th.getRuntimeInfo().getVersion());
                response = realtimeReplicationJobService.discoverVmwareIoFilterDaemon(pl, th, isIoFilterNotSupportSSL);
            }else{
                 response = transporterDiscoveryService.discoverInstance(discoverRequest);
            }

            th = gr.reattach(th);
            request.setTransporterHost(th);

            boolean autoUpdateDisabled = th.isAutoUpdateDisabled();
            // A host counts as outdated only when discovery returned OK, and then only if a forced
            // upgrade is requested with auto-update enabled, the IO filter flag is set, or the
            // host reports itself outdated. Example: forceUpgrade true, auto-update on, current
            // version gives isOutdated true, and the upgrade path below runs.
            boolean isOutdated = (response.getResult() == OK) &&
                    (((request.isForceUpgrade() && !autoUpdateDisabled) || isIoFilterNotSupportSSL) || th.isOutdated());
            boolean isTooNew   = (response.getResult() == OK) && th.isTooNew();

            // IO filter daemons are not upgraded here, only reported. Other hosts are upgraded
            // only in production mode, with a pending upgrade mode, when isAssignedTransporter is
            // false, and with the integration's consent.
            if (isOutdated && !VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
                alerter.l7info(prefixedBy(th), "services.transporter.update.outdated",
                        th.getRuntimeInfo().getVersion(),
                        transporterVersionService.getTransporterMinimumVersion(),
                        request.isForceUpgrade());
                if (VersionService.isProductionMode() && request.getUpgradeMode().upgradeIsPending() && !isAssignedTransporter(th)) {
                    if (integration.canStartUpgrade(request)) {
                        UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest()
                                .setTransporterHost(th)
                                .setProgressListener(pl)
                                .setUpgradeMode(request.getUpgradeMode())
                                .setProxyTransporterHost(proxyTransporter);
                        UpgradeTransporterResponse upgradeResponse = integration.upgrade(upgradeRequest);

                        // After a successful upgrade, a changed key is stored and the host is
                        // rediscovered through the upgrade request's proxy. isOutdated is then
                        // recomputed from the host alone, so a forced upgrade does not keep the
                        // host marked outdated. isTooNew is not recomputed.
                        if (upgradeResponse.getResult().equals(SUCCEEDED)) {
                            String key = upgradeResponse.getKeyAsString();
                            if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                                transporterHostService.updateKey(th, key);
                            }
                            DiscoverPhysicalTransporterRequest discoverPhysicalTransporterRequest = new DiscoverPhysicalTransporterRequest(
                                    th, pl, request.isUseKeyForTransporter(), request.isAcceptAllCertificateForTransporter());
                            discoverPhysicalTransporterRequest.setProxyTransporterHost(upgradeRequest.getProxyTransporterHost());
                            response = transporterDiscoveryService.discoverInstance(discoverPhysicalTransporterRequest);
                            th = gr.reattach(th);
                            isOutdated = (response.getResult() == OK) && th.isOutdated();
                        }
                    }
                }
            }

            // The maximum version logged is the first IO filter installer version for daemons and
            // the service maximum for all other hosts.
            if (isTooNew) {
                alerter.l7info(prefixedBy(th), "services.transporter.update.too.new",
                        th.getRuntimeInfo().getVersion(),
                        th.getType() == VMWARE_IO_FILTER_DAEMON ? VERSION_IO_FILTER_DAEMON_INSTALLER.get(0) :transporterVersionService.getTransporterMaximumVersion());
            }

            pl.report(100);

            // Outcome reporting comes before the state change. Any exception it throws reaches the
            // catch block, which then runs cleanup and marks the host inaccessible.
            handleDiscoveryResponse(autoUpdateDisabled,th, request, response, isOutdated, isTooNew);

            // Success needs an OK result that is neither outdated nor too new. An outdated host
            // that was upgraded and rediscovered can still succeed here.
            boolean successfulUpdate = !isOutdated && !isTooNew && (response.getResult() == OK);
            if (successfulUpdate) {
                integration.handleSucceededDiscovery(th);

                // A host typed PHYSICAL whose reported version is not a physical-transporter
                // version gets a warning alarm and is retyped to UNIVERSAL.
                if (TransporterHost.TYPE.PHYSICAL.equals(th.getType()) &&
                        !DeployUtils.isPhysicalTransporter(th.getRuntimeInfo().getVersion())) {
                    alerter.alarmWarning(SOURCE.TRANSPORTER, new EventError338(th));
                    transporterHostService.changeType(th, TransporterHost.TYPE.UNIVERSAL);
                }
            } else {
                cleanupFailedDiscovery(integration, prepareResponse, th);
                // Clearing the reference after cleanup stops the catch block from cleaning up a
                // second time if a later step throws.
                if (prepareResponse != null) prepareResponse = null;
            }

            // Alarm classes passed to setState as the ones to preserve: certificate changed,
            // EventError74 and the wrong-type warning. EventError240 is added when a manual update
            // is available, and EventRtr37 for an outdated IO filter daemon.
            Class<?>[] basePreserveAlarms = new Class[]{
                    EventError67.class,  // Certificate changed
                    EventError74.class,
                    EventError338.class  // Wrong type flag changed
            };
            if (hasManualUpdateAvailable(autoUpdateDisabled, th)) {
                basePreserveAlarms = concat(Arrays.stream(basePreserveAlarms), Stream.of(EventError240.class)).toArray(Class[]::new);
            }
            Class<?>[] preserveAlarms = isOutdated && VMWARE_IO_FILTER_DAEMON.equals(th.getType())
                    ? concat(Arrays.stream(basePreserveAlarms), Stream.of( EventRtr37.class)).toArray(Class[]::new)
                    : basePreserveAlarms;
            // An outdated IO filter daemon is kept OK, as it is reported but not upgraded. Every
            // other unsuccessful outcome sets INACCESSIBLE.
            th = transporterHostService.setState(th,
                    successfulUpdate ? STATE.OK :
                            (isOutdated && VMWARE_IO_FILTER_DAEMON.equals(th.getType())) ? STATE.OK : STATE.INACCESSIBLE,
                    preserveAlarms);
            transporterHostService.setIsOutOfDate(th, isOutdated);

            // Journal service upkeep runs for any OK result with journal support, even when the
            // host is outdated or too new. Its own failures are logged and do not fail discovery.
            if (response.getResult() == OK && th.getRuntimeInfo().isJournalServiceSupport()) {
                upgradeRealtimeReplicationJournalService(th,response.getCertificate(),silent);
            }

            if (successfulUpdate) {
                DateTime endTime = getCurrentDatetime();
                // Seconds.secondsBetween counts whole seconds, so a discovery that took 42.9
                // seconds is reported as 42.
                int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
                alerter.eventInfo(SOURCE.TRANSPORTER,
                        new TransporterUpdatedEvent(th, secondsSpent).setTransient(silent));
            }
            // On the master tenant in multitenancy mode, the refreshed host is pushed to the
            // tenant copies.
            if(isMultitenancyModeEnabled() && isMasterTenant()){
                tenantTransporterDiscoverService.doUpdateLocalTransporters(th,true);
            }
        } catch (Throwable t) {
            // Same lock-failure skip as in deployment.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }

            try {
                Pair<String, String> alarmDescription = getAlarmDescription(t);
                if (request.getPreferredErrorTarget().isAlarm()) {
                    // The alarm is chosen from the root cause. A mount-folder-not-empty or
                    // not-enough-space exit code gives EventError373 with that code, and so does a
                    // message containing the insufficient-resources text in any letter case.
                    // Otherwise a proxied host gets EventError119 with a fixed reason, an IO
                    // filter daemon gets EventRtr35, and any other host gets EventError119 with
                    // the described reason.
                    Throwable rootCause = Utils.getRootCause(t);
                    if (rootCause instanceof PackageDeploymentServiceException &&
                            (((PackageDeploymentServiceException) rootCause).getExitCode() ==
                                    PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE ||
                                    ((PackageDeploymentServiceException) rootCause).getExitCode() ==
                                            PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE)) {
                        alerter.alarmError(SOURCE.TRANSPORTER,
                                new EventError373(th,
                                        ((PackageDeploymentServiceException) rootCause).getExitCode()));
                    } else if(rootCause.getMessage() != null &&
                            rootCause.getMessage().toLowerCase().contains("transporter host resources are insufficient")) {
                        alerter.alarmError(SOURCE.TRANSPORTER,
                                new EventError373(th,
                                        PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE));

                    } else {
                        boolean hasProxyTransporter = Objects.nonNull(proxyTransporter);
                        if (hasProxyTransporter) {
                            alerter.alarmError(SOURCE.TRANSPORTER,
                                    new EventError119(th, Lang.get("notification.error119.text.reason")).setTransient(silent));
                        } else {
                            if (th != null && VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
                                alerter.alarmError(SOURCE.TRANSPORTER, new EventRtr35(th, alarmDescription.getOne()).setTransient(silent));
                            } else {
                                alerter.alarmError(SOURCE.TRANSPORTER, new EventError119(th, alarmDescription.getOne()).setTransient(silent));
                            }
                        }
                    }
                } else {
                    // The alert title uses new-host, pending-change or plain refresh wording,
                    // based on the flags captured before discovery.
                    transporterHostService.attachAlert(
                            th,
                            new Alert(
                                    0L,
                                    Lang.get(isNew
                                                    ?
                                                    "services.transporter.update.alert.title1"
                                                    :
                                                    hasChanges ?
                                                            "services.transporter.update.alert.title2"
                                                            :
                                                            "services.transporter.update.alert.title3"
                                    ),
                                    alarmDescription.getTwo()
                            )
                    );
                }
            } catch (TransporterHostServiceException e) {
                alerter.error(e);
            }

            // Undoes the integration's preparation, unless the success path already did.
            cleanupFailedDiscovery(integration, prepareResponse, th);
            if (lock != null) {
                try {
                    transporterHostService.setState(th, STATE.INACCESSIBLE);
                } catch (TransporterHostServiceException e) {
                    alerter.error(e);
                }
            }
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Keeps the journal service at a version from the installer list and records the version that
     * answered. If installed and running, a listed version is pinged first and restarted once on a
     * changed or expired certificate. A missing or unlisted version, or a pinged version outside
     * the list, then triggers a reinstall and a new ping. If installed but stopped, only a missing
     * version leads to installation, with no ping. Any exception is logged, not thrown.
     */
    private void upgradeRealtimeReplicationJournalService(TransporterHost th, X509Certificate certificate, boolean silent) {
        try {
            CheckJournalStatusResponse checkJournalStatusResponse = realtimeReplicationJobService.isJournalServiceInstalled(th);
            PingResponse pingResponse = null;
            RuntimeInfo runtimeInfo = th.getRuntimeInfo();
            if (checkJournalStatusResponse.isExist() && checkJournalStatusResponse.isRunning()) {
                if ((runtimeInfo.getJournalServiceVersion() != null) && (RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(runtimeInfo.getJournalServiceVersion()))) {
                    pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(), runtimeInfo.getFingerprintInBytes());
                    if (pingResponse != null && !pingResponse.isSuccessful() && (pingResponse.getError() == ERROR.CERTIFICATE_CHANGED ||
                            pingResponse.getError() == ERROR.CERTIFICATE_EXPIRED)) {
                        alerter.l7info("services.transporter.journal.service.certificate.changed", th.getName());
                        if (realtimeReplicationJobService.restartJournalService(th)) {
                            pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(), runtimeInfo.getFingerprintInBytes());
                        }
                    }
                }
                if ((runtimeInfo.getJournalServiceVersion() == null) ||
                        !RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(runtimeInfo.getJournalServiceVersion()) ||
                        ((pingResponse != null) && !RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(pingResponse.getVersion()))
                ) {
                    alerter.l7info("services.transporter.journal.service.updated",  RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0));
                    realtimeReplicationJobService.installNewJournalService(th,checkJournalStatusResponse);
                    pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(), runtimeInfo.getFingerprintInBytes());
                }
            } else if (checkJournalStatusResponse.isExist() && !checkJournalStatusResponse.isRunning() ) {
                // A stopped service that has a recorded version is left alone and its ping result
                // is cleared, so no version update or alarm follows.
                if (runtimeInfo.getJournalServiceVersion() == null) {
                    realtimeReplicationJobService.installNewJournalService(th,checkJournalStatusResponse);
                } else {
                    alerter.l7info("services.transporter.journal.service.ignore.updated", new Object[0]);
                    pingResponse = null;
                }
            }
            // A successful ping records its version on the host. A failed one becomes an alarm
            // chosen by error type; error types not listed raise nothing.
            if (pingResponse != null && pingResponse.isSuccessful()) {
                alerter.l7info("services.transporter.journal.service.updated.version", th.getName(), pingResponse.getVersion());
                transporterHostService.updateJournalServiceVersion(th, pingResponse.getVersion(), true);
            } else if (pingResponse != null && !pingResponse.isSuccessful()) {
                ERROR apiError  = pingResponse.getError();
                AbstractEvent alarm = null;
                boolean isAlarmError = true;
                switch (apiError) {

                    case CERTIFICATE_CHANGED:
                        alarm = new EventError67(th);
                        break;
                    case CERTIFICATE_EXPIRED:
                        // The expiry date comes from the certificate passed in from discovery, not
                        // from the journal service ping.
                        alarm = new EventError88(th, new DateTime(certificate.getNotAfter()));
                        break;
                    case AUTHENTICATION_FAILED:
                        alarm = new EventError68(th);
                        break;
                    case CONNECTION_REFUSED:
                        if (th.getType().equals(PHYSICAL)) {
                            alarm = new EventError62(th);
                        } else if (th.getType().equals(VMWARE_IO_FILTER_DAEMON)) {
                            alarm = new EventRtr35(th,  Lang.get("notification.rtr35.text.reason"));
                        } else {
                            alarm = new EventError119(th,Lang.get("notification.error119.text.reason"));
                        }
                        break;
                    case NO_RESPONSE:
                            // Proxy transporters get EventError60 before any type check; then IO
                            // filter daemons get EventRtr34 and all others EventError62.
                            if(th.getIsProxyTransporter()) {
                                alarm = new EventError60(th);
                            } else if (th.getType().equals(VMWARE_IO_FILTER_DAEMON)) {
                                alarm = new EventRtr34(th);
                            } else {
                                alarm = new EventError62(th);
                            }
                        break;
                    default:
                        break;

                }
                if(alarm != null){
                    if (isAlarmError) {
                        alerter.alarmError(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    } else {
                        alerter.alarmWarning(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    /**
     * Runs only when both an integration and a prepare response exist, that is, once preparation
     * got that far. Cleanup errors are logged, so they do not replace the original failure.
     */
    private void cleanupFailedDiscovery(final TransporterServiceIntegration integration,
                                        final PrepareForDiscoveryResponse prepareResponse,
                                        final TransporterHost th) {
        if (integration != null && prepareResponse != null) {
            try {
                CleanupFailedDiscoveryRequest cleanupRequest = new CleanupFailedDiscoveryRequest()
                        .setTransporterHost(th)
                        .setResponse(prepareResponse);
                integration.cleanupFailedDiscovery(cleanupRequest);
            } catch (TransporterServiceIntegrationException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Walks each integration's outdated candidates and rediscovers hosts that have no pending
     * changes, valid runtime info and an outdated version. A host's proxy is rediscovered first,
     * so a proxy shared by several hosts is processed once per host. The helpers log their own
     * errors, so one host does not stop the loop; other exceptions are rethrown wrapped.
     */
    private void doDiscoverOutdatedTransporters() throws TransporterServiceException {
        try {
            Collection<TransporterServiceIntegration> integrations =
                    integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).getIntegrations();

            for (TransporterServiceIntegration integration : integrations) {
                List<TransporterHost> transporterHosts = integration.getOutdatedTransportersCandidates();

                for (TransporterHost transporterHost : transporterHosts) {
                    if (!transporterHost.getStateInfo().getChangeStatus().hasChanges()) {
                            if(transporterHostService.isValidRuntimeInfo(transporterHost.getRuntimeInfo())) {
                                if (transporterHost.isOutdated()) {
                                    TransporterHost proxyTransporter = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
                                    if (proxyTransporter != null) {
                                        doDiscoverOutdatedProxyTransporter(proxyTransporter);
                                    }
                                    doDiscoverOutdatedTransporter(transporterHost);
                                }
                            }
                    }
                }
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * The request runs synchronously and silently as a system action with MUST_UPGRADE_OUTDATED,
     * and skips a host whose lock is taken instead of failing. It calls doDiscovery directly with
     * a fresh listener; being silent, it posts no start event.
     */
    private void doDiscoverOutdatedTransporter(TransporterHost transporterHost) {
        DiscoverTransporterRequest discoveryRequest = new DiscoverTransporterRequest()
                .setTransporterHost(transporterHost)
                .setUpgradeMode(UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
        discoveryRequest
                .setAsync(false)
                .setSilent(true)
                .setSkipOnLockFail(true)
                .setInitiator(AbstractRequest.INITIATOR.SYSTEM);

        try {
            ProgressListener pl = createProgressListenerForDiscovery(
                    discoveryRequest.getTransporterHost(), discoveryRequest.isSilent());
            doDiscovery(discoveryRequest, pl);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Unlike the host path, the proxy goes through transporterService.discover. It takes its
     * preshared-key and accept-any-certificate settings from transporterService.
     */
    private void doDiscoverOutdatedProxyTransporter(TransporterHost transporterHost) {
        try {
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setUpgradeMode(UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
            discoverRequest.setAsync(false).setSilent(true).setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
            discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());
            transporterService.discover(discoverRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Duration is counted in whole seconds from startTime. DEPLOYED reports it, ALREADY_EXIST
     * posts an added event without it, and any other result throws FeatureNotSupportedException,
     * whose message becomes the alarm text in the deploy catch block.
     */
    private void createPostDeployEvent(TransporterHost transporterHost, boolean silent, DateTime startTime, DeployTransporterResponse deployResponse) {
        DateTime endTime = getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
        BasicEvent event;
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                event = new TransporterDeployedEvent(transporterHost, secondsSpent).setTransient(silent);
                break;
            case ALREADY_EXIST:
                event = new TransporterAddedEvent(transporterHost).setTransient(silent);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }
        alerter.eventInfo(SOURCE.TRANSPORTER, event);
    }

    /**
     * True only for hosts with auto-update disabled whose runtime version the version service
     * still treats as outdated. Used to raise and to preserve EventError240.
     */
    private boolean hasManualUpdateAvailable(boolean autoUpdateDisabled,TransporterHost th) {
        return autoUpdateDisabled && th.getRuntimeInfo() != null &&
                TransporterVersionService.isOutdated(th.getRuntimeInfo().getVersion(), true);
    }

    /**
     * Picks at most one alarm for the discovery outcome, checking in order: outdated, manual
     * update available, too new, then the result code. The alarm is raised when the request
     * prefers alarms; otherwise it is attached to the host as an alert for non-silent requests.
     * For refused proxy transporters, NoVpn4 or NoVpn6 is raised directly and alarm stays null.
     */
    private void handleDiscoveryResponse(boolean autoUpdateDisabled,TransporterHost th,DiscoverTransporterRequest request,
                                         DiscoverPhysicalTransporterResponse response,
                                         boolean isOutdated, boolean isTooNew) throws EventServiceException {
        boolean hasChanges = th.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = th.getStateInfo().getChangeStatus().createIsPending();
        boolean silent = request.isSilent();
        AbstractEvent alarm = null;
        boolean isAlarmError = true;
        String alert = null;

        // Outdated example: a GENERIC host that cannot be upgraded via the API and has no stored
        // password gets EventError373 with no exit code; with a password it gets EventError240. A
        // GENERIC host that supports API upgrade keeps EventError66. Other types get EventError240
        // only when auto-update is disabled.
        if (response.getResult() == OK && isOutdated) {

            if(th.getType() == VMWARE_IO_FILTER_DAEMON){
                alarm = new EventRtr37(th);
            }else {
                alarm = new EventError66(th);
            }
            // When delivered as an alert, this outdated text replaces the alarm's description.
            alert = Lang.get("services.transporter.update.alert.text6", th.getHost());
            if (GENERIC.equals(th.getType())) {
                if (!TransporterVersionService.supportsUpgradeViaApi(th)) {
                    if (StringUtils.isEmpty(th.getRuntimeInfo().getPassword())) {
                            alarm = new EventError373(th, (Integer) null);
                    } else {
                        alarm = new EventError240(th);
                    }
                }
            } else {
                if (autoUpdateDisabled) {
                    alarm = new EventError240(th);
                }
            }
        } else if (response.getResult() == OK && hasManualUpdateAvailable(autoUpdateDisabled,th)) {
            alarm = new EventError240(th);
        } else if (response.getResult() == OK && isTooNew) {
            if(th.getType() == VMWARE_IO_FILTER_DAEMON){
                alarm = new EventRtr38(th);
            }else
            alarm = new EventError175(th);
        } else {
            switch (response.getResult()) {
                case CONNECTION_NOT_SECURE:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.transporter.reason.pre.shared.key.missing"));
                    } else {
                        alarm = new NoVpn3(th, Lang.get("services.transporter.reason.pre.shared.key.missing"));
                    }
                    break;
                case CONNECTION_REFUSED:
                case HOST_NO_ROUTE:
                    // For PHYSICAL hosts, HOST_NO_ROUTE gets EventError339 with a learn-more note,
                    // while CONNECTION_REFUSED gets EventError62.
                    if (th.getType().equals(PHYSICAL)) {
                        alarm = response.getResult() == HOST_NO_ROUTE ?
                                new EventError339(th, Lang.get("notification.error339.text.learn.more")) :
                                new EventError62(th);
                    } else if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("notification.error119.text.reason"));
                    }else if (th.getType() == VMWARE_IO_FILTER_DAEMON) {
                        alarm = new EventRtr35(th, Lang.get("notification.rtr35.text.reason"));
                    } else if(th.getIsProxyTransporter()) {
                        // Proxy transporters raise NoVpn4 when the ALLOW_CALL_TO_MOTHERSHIP
                        // licence property is not granted, and NoVpn6 otherwise. Each is raised
                        // only when no earlier event of that class exists or the last one was
                        // dismissed, which keeps repeated discoveries from stacking duplicates.
                        boolean isLicensed = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);
                        if (!isLicensed) {
                            Event noVpn4Event = alerter.getLastEventFor(th,NoVpn4.class);
                            if(noVpn4Event == null || (noVpn4Event != null && noVpn4Event.getDismissed())) {
                                alerter.alarmError(SOURCE.TRANSPORTER, new NoVpn4(th, brandingResolver));
                            }
                        } else {
                            Event noVpn6Event = alerter.getLastEventFor(th,NoVpn6.class);
                            if(noVpn6Event == null || (noVpn6Event != null && noVpn6Event.getDismissed())) {
                                alerter.alarmError(SOURCE.TRANSPORTER, new NoVpn6(th, Lang.get("notification.novpn6.reason.active.transporter.disconnected",th.getHost(),th.getPort())));
                            }
                        }
                    } else {
                        alarm = new EventError119(th, Lang.get("notification.error119.text.reason"));
                    }
                    break;
                case HOST_UNREACHABLE:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.reason.host.unreachable"));
                    } else {
                        alarm = new EventError68(th);
                    }
                    break;
                case CERTIFICATE_EXPIRED:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.connection.certificate.expired"));
                    } else {
                        alarm = new EventError88(th, new DateTime(
                                response.getCertificate().getNotAfter()));
                    }
                    break;
                case CERTIFICATE_NOT_YET_VALID:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.connection.not.yet.valid"));
                    } else {
                        alarm = new EventError152(th, new DateTime(
                                response.getCertificate().getNotBefore()));
                    }
                    break;
                case CA_CERTIFICATE_ABSENT:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.transporter.reason.ca.certificate.absent"));
                    } else {
                        alarm = new NoVpn3(th, Lang.get("services.transporter.reason.ca.certificate.absent"));
                    }
                    break;
                case NO_RESPONSE:
                    if(th.getIsProxyTransporter()) {
                        alarm = new EventError60(th);
                    } else if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.connection.no.response.short"));
                    }  else if (th.getType().equals(VMWARE_IO_FILTER_DAEMON)) {
                        alarm = new EventRtr34(th);
                    } else {
                        alarm = new EventError62(th);
                    }
                    break;
                case DUPLICATE_TRANSPORTER:
                    // The duplicate alarm names the existing transporter returned in the response.
                    alarm = new EventError64(th, Lang.get("common.type.node"), response.getExistingTransporter());
                    break;
                case CERTIFICATE_ABSENT:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.connection.certificate.absent"));
                    } else {
                        alarm = new EventError65(th);
                        // Certificate-absent gets its own alert text for hosts that are not VM
                        // agents.
                        alert = Lang.get("services.transporter.update.alert.text7", th.getHost());
                    }
                    break;
                case CERTIFICATE_CHANGED:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.connection.certificate.changed"));
                    } else {
                        alarm = new EventError67(th);
                    }
                    break;
                case IO_FILTER_CERTIFICATE_EXPIRED_CHANGED:
                    alarm = new EventRtrn5(th);
                    break;
                case IO_FILTER_PRE_SHARED_KEY_CHANGED:
                    alarm = new EventRtrn6(th);
                    break;
                case DIRECT_CONNECT_UNSUPPORTED:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.direct.connect.not.support"));
                    } else {
                        alarm = new EventNovpn5(th);
                    }
                    break;
                case DIRECT_CONNECT_UNSUPPORTED_FORADD:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.direct.connect.not.support"));
                    } else {
                        alarm = new EventNovpn51(th);
                    }
                    break;
                case DIRECT_CONNECT_UNSUPPORTED_FOREDIT:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.vm.agent.direct.connect.not.support"));
                    } else {
                        alarm = new EventNovpn52(th);
                    }
                    break;

                case OTHER:
                    if (th.getType() == VMAGENT) {
                        alarm = new EventErrorPvma1(th, Lang.get("services.transporter.reason.other"));
                    } else  if(th.getType() == VMWARE_IO_FILTER_DAEMON) {
                        alarm = new EventRtr35(th,Lang.get("services.transporter.reason.other"));
                    }else{
                        alarm = new EventError119(th, Lang.get("services.transporter.reason.other"));
                    }
                    break;
                // Result codes not listed raise nothing.
                default:
                    break;
            }
        }

        try {
            if (request.getPreferredErrorTarget().isAlarm()) {
                if (alarm != null) {
                    if (isAlarmError) {
                        alerter.alarmError(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    } else {
                        alerter.alarmWarning(SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    }
                }
            } else if (!silent && alarm != null) {
                // The alert text prefers the override set above, otherwise the alarm description;
                // silent requests attach nothing.
                transporterHostService.attachAlert(
                        th,
                        new Alert(
                                0L,
                                Lang.get(isNew
                                                ?
                                                "services.transporter.update.alert.title1"
                                                :
                                                hasChanges ?
                                                        "services.transporter.update.alert.title2"
                                                        :
                                                        "services.transporter.update.alert.title3"
                                ),
                                alert != null ? alert : alarm.getDescription()
                        )
                );
            }
        } catch (TransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Returns a short reason (first) for alarms and a full description (second) for alerts, chosen
     * by the root cause. Example: an InvalidCredentialsException wrapped in other exceptions
     * yields the credentials reason, with text2 built around it. An unrecognised cause uses
     * Utils.getDescription of the outer throwable, placed inside text1.
     */
    private Pair<String, String> getAlarmDescription(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        String reason;
        String fullDescription;
        if (rootCause instanceof InvalidCredentialsException) {
            reason = Lang.get("services.transporter.update.alert.text2.reason1");
            fullDescription = Lang.get("services.transporter.update.alert.text2",
                    reason);
        } else if (rootCause instanceof InsufficientPermissionsException) {
            reason = Lang.get("services.transporter.update.alert.text3.reason1");
            fullDescription = Lang.get("services.transporter.update.alert.text3",
                    reason);
        } else if (rootCause instanceof TransporterVmPoweredOffException) {
            reason = fullDescription = Lang.get("services.transporter.update.alert.text4");
        } else if (rootCause instanceof TransporterVmNoIpAddressException) {
            reason = fullDescription = Lang.get("services.transporter.update.alert.text5");
        } else if (rootCause instanceof FeatureNotSupportedException) {
            // Feature-not-supported messages are used word for word for both texts.
            reason = fullDescription = rootCause.getMessage();
        } else {
            reason = Utils.getDescription(t);
            fullDescription = Lang.get("services.transporter.update.alert.text1", reason);
        }
        return new ImmutablePair<>(reason, fullDescription);
    }

    /**
     * Creates the start event once, unless silent, and returns a listener whose reports update
     * both that event and the host's progress. Exceptions from a progress update are logged and
     * swallowed, so they do not abort discovery.
     */
    private ProgressListener createProgressListenerForDiscovery(final TransporterHost transporterHost,
                                                                boolean isSilent) {
        final Event event = isSilent ? null : alerter.eventInfo(SOURCE.TRANSPORTER,
                new TransporterUpdateStartedEvent(transporterHost));
        return create(progress -> {
            try {
                setProgress(transporterHost, event, progress);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    private void setProgress(TransporterHost transporterHost, Event event, int progress) throws EventServiceException, TransporterHostServiceException {
        // Silent discoveries have no event, so only the host's progress is updated.
        if (event != null) {
            eventService.updateProgressAndDescription(event, progress, null);
        }
        transporterHostService.setProgress(transporterHost, progress);
    }

    /**
     * Returns true when an agent already exists (alarm raised, host INACCESSIBLE), false when none
     * exists, and null when the discovery lock could not be taken. The status is set to UPDATING
     * before locking. The lock is released in finally, before the caller's discovery takes it
     * again. Other failures are rethrown wrapped.
     */
    private Boolean checkVMAgentExistingOnHost(TransporterHost th, TransporterHost proxyTransporterHost, ProgressListener pl) throws TransporterServiceException {
        LockResult lock = null;

        try {
            transporterHostService.setStatus(th, STATUS.UPDATING);
            pl.report(5);
            lock = lockExclusively(th, LOCK_OWNER_DISCOVER, DISCOVER_TRANSPORTER);
            if(transporterService.checkVmAgentExistingOnHost(th.getHost(),proxyTransporterHost)){
                AbstractEvent alarm = new EventError119(th, Lang.get("notification.error.vmagent.existed.text"));
                alerter.alarmError(SOURCE.TRANSPORTER, alarm.setTransient(false));
                transporterHostService.setState(th, STATE.INACCESSIBLE);
                return true;
            }
            pl.report(100);
        } catch (Throwable t) {
            if (lock == null && t instanceof LockServiceException) {
                return null;
            }
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
        return false;
    }

    /**
     * A host in state OK dismisses the last certificate-changed alarm and proceeds. A host in any
     * other state is stopped, with a log entry, while an undismissed EventError67 exists and the
     * request does not accept all certificates. Otherwise discovery proceeds.
     */
    private boolean willStopCallToTransporter(TransporterHost th, boolean acceptAllCertificateForTransporter) throws TransporterServiceException {
        try {
            Event certificateChangeTransporterEvent = alerter.getLastEventFor(th, EventError67.class);

            if (th.getState() == STATE.OK) {
                alerter.dismissAlarm(certificateChangeTransporterEvent);
                return false;
            }

            if (!acceptAllCertificateForTransporter &&
                    certificateChangeTransporterEvent != null && !certificateChangeTransporterEvent.getDismissed()) {
                alerter.l7info("services.transporter.stop.polling", th.getName());
                return true;
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }

        return false;
    }
}
