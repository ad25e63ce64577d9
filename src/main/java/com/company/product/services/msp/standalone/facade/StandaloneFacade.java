/*
 * Lets a standalone installation register with an MSP, keep a socket connection to it, react to
 * MSP-side notifications and later detach from it. Connection calls build an
 * ExtDirectAdaptorBuilder proxy to the remote MultitenancyManagement, send the caller's
 * credentials together with this installation's UUID, and map the remote result onto an
 * MspConnectResponse. The stored MSPInfo record held by MspService is the state the methods share:
 * saveMspInfo writes it and then calls addConnection, which requires that record and hands the
 * host and listening port to StandaloneSocketConnectionService. Every public method carries the
 * same three markings: master tenant only, the ALLOW_ADD_MSP license property, and the
 * PERMISSION_MANAGE_MSP authority. Alarms about disabled or disconnected MSPs go through the
 * alerter.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.event.EventConstants;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.event.MSPDisabledEvent;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.util.Objects;

import org.apache.http.conn.ConnectTimeoutException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and exposed as the remoting action for StandaloneManagement, so
 * its public methods are what remote callers of that interface reach.
 */
@Service
@RemotingApiAction(StandaloneManagement.class)
public class StandaloneFacade implements StandaloneManagement {

	@Autowired
	private StandaloneSocketConnectionService standaloneSocketConnectionService;

	@Autowired
	private MspService mspService;

	/**
	 * The qualified alerter both raises MSP warnings and logs errors that are deliberately
	 * swallowed further down.
	 */
	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerter;

	/**
	 * The settings service is never read here; it is passed through to the socket service's
	 * connect and disconnect calls.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private ConfigurationInfoService configurationInfoService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public MspConnectResponse connect(final MspConnectRequest request) throws MspManagementException {
		try {
			// The installation UUID is written into the caller's own request object, which is then
			// handed to MspUtils for the authorization round trip.
			final String deploymentUuid = this.configurationInfoService.getProductInstallationUuid();
			request.setClientDeploymentUuid(deploymentUuid);
			final CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(request);
			return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason());
		} catch (final Throwable t) {
			// Only the wrapped cause is inspected, so a timeout or multitenancy error must arrive
			// wrapped inside another throwable to become a response; anything else is rethrown as
			// MspManagementException.
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			} else if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			}
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public MspConnectResponse connectAndGetCertificate(final MspConnectRequest request) throws MspManagementException {
		try {
			final MSPInfo msp = this.mspService.getMSP();
			CheckRemoteTenantAuthorizationResponseDto response;
			// try-with-resources closes the adaptor builder before the response is mapped; the two
			// numeric arguments are the same as in saveMspInfo, while removeMSP passes 5000 for
			// both.
			try (final ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(request.getHost(), request.getPort(), 5000, 120000);) {
				final MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
				// A placeholder password means the stored password should be reused for the stored MSP endpoint
				final String password = isStoredMspEndpoint(msp, request) && "$FAKE_PASSWORD$".equals(request.getPassword()) ? msp.getPassword() : request.getPassword();
				final String deploymentUuid = this.configurationInfoService.getProductInstallationUuid();
				// Example: stored host "h" and port 8443, request for "h":8443 with the
				// placeholder, so the stored password is sent; a request for "h":9443 sends the
				// placeholder text as the password. With no stored record both UUID fields are
				// null.
				response = multitenancyManagement.connectAndGetCertificate(new CheckRemoteTenantAuthorizationRequest().setUsername(request.getUsername()).setPassword(password)
						.setStUuid(msp != null ? msp.getStUuid() : null).setTenantUuid(msp != null ? msp.getUuid() : null).setProductVersion(VersionService.getProductVersion().getShortVersion())
						.setClientDeploymentUuid(deploymentUuid));
			}
			// The certificate is attached only when the remote side reports it was fetched
			// successfully; otherwise the response carries just the result and the reason.
			return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason()).setCertificateDto(response.isGetCertificateOK() ? response.getCertificate() : null);
		} catch (final Throwable t) {
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			} else if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			}
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public MspConnectResponse saveMspInfo(final MspConnectRequest request) throws MspManagementException {
		try {
			final MSPInfo msp = this.mspService.getMSP();
			// A null request falls back to the stored host, port, username and password.
			// isStoredMspEndpoint is false for a null request, so request.getPassword() is not
			// reached in that case. With no request and no stored record, the request accessors
			// throw a NullPointerException, which ends as MspManagementException.
			final String password = ((request == null) && (msp != null)) || (isStoredMspEndpoint(msp, request) && "$FAKE_PASSWORD$".equals(request.getPassword())) ? msp.getPassword() : request.getPassword();
			final String host = (request == null) && (msp != null) ? msp.getHost() : request.getHost();
			final int port = (request == null) && (msp != null) ? msp.getPort() : request.getPort();
			final String username = (request == null) && (msp != null) ? msp.getUsername() : request.getUsername();
			try (final ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(host, port, 5000, 120000);) {
				final MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
				final String deploymentUuid = this.configurationInfoService.getProductInstallationUuid();
				final GetMspInfoResponse response = multitenancyManagement.getMspInfo(new CheckRemoteTenantAuthorizationRequest().setUsername(username).setPassword(password)
						.setStUuid(msp != null ? msp.getStUuid() : null).setTenantUuid(msp != null ? msp.getUuid() : null).setClientDeploymentUuid(deploymentUuid));
				// The local record is replaced only when the remote side returns MSP details. The
				// changed-credential and new-certificate flags are reset to false, and the
				// submitted credentials are stored with the remote identity.
				if (response.getMspInfo() != null) {
					final MSPInfo mspInfo = new MSPInfo().setName(response.getMspInfo().getName()).setUuid(response.getMspInfo().getUuid()).setStUuid(response.getMspInfo().getStUuid())
							.setHost(host).setPort(port).setListeningPort(response.getMspInfo().getListeningPort()).setUsername(username).setPassword(password)
							.setContactEmail(response.getMspInfo().getContactEmail()).setContactPhone(response.getMspInfo().getContactPhone()).setWebsite(response.getMspInfo().getWebsite())
							.setIsUserCredentialChanged(false).setIsNewSSLCertificateInstalled(false);
					// The certificate file is written before the record is saved, so a failure
					// while writing it leaves the previous record in place.
					CertificateUtils.generateCertificateFile(response.getCertificate(), "tomcat/cert/msp.cert");
					this.mspService.saveMSP(mspInfo);
				}
				// A non-OK result returns here without connecting, although any MSP details that
				// came back have already been saved above.
				if (!response.isOK()) {
					return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason());
				}
			}
			// addConnection reads back the record saved just above, so the order of the save and
			// this call matters.
			return addConnection();
		} catch (final Throwable t) {
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			} else if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			}
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public void updateMspContactInfo(final UpdateMspContactInfoDto request) throws MspManagementException {
		try {
			// Only the four contact fields are passed on; host, port and credentials stay
			// untouched.
			this.mspService.updateMSPInfo(request.getName(), request.getContactEmail(), request.getContactPhone(), request.getWebsite());
		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public void notifySslCertificateChange() throws MspManagementException {
		try {
			this.mspService.updateMSPCertificateChanged();
		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public void notifyTenantDisabled() throws MspManagementException {
		try {
			// Only a flag is set on the socket service; no connection is closed here.
			this.standaloneSocketConnectionService.setTenantDisabled(true);
		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public void notifyMspRestartListening(final int port) throws MspManagementException {
		try {
			// -1 stands for no new port: the MSP is treated as disabled and a warning is raised
			// unless an undismissed incompatible-version alarm already exists.
			if (port != -1) {
				this.mspService.updatePortChanged(port);
			} else {
				final MSPInfo msp = this.mspService.getMSP();
				if (!this.alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
					// With no stored record the warning carries an empty host.
					this.alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(msp != null ? msp.getHost() : ""));
				}
			}
			// The socket restart flag is set in both branches, whether or not the port changed.
			this.standaloneSocketConnectionService.setMSPServerSocketRestart(true);
		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public void notifyUserCredentialChange() throws MspManagementException {
		try {
			this.mspService.updateMSPCredentialChanged();
		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public void removeMSP() throws MspManagementException {
		try {
			// Removal goes ahead when the connection state is null or disconnect returns true; if
			// disconnect returns false, nothing is removed and no exception is thrown.
			if (Objects.isNull(this.standaloneSocketConnectionService.isConnected()) || this.standaloneSocketConnectionService.disconnect(this.alerter, this.settingsService)) {
				final MSPInfo msp = this.mspService.getMSP();
				// Failures in this block, including a missing stored record while the resource is
				// being built, are logged and swallowed, so the local record is still removed when
				// the MSP cannot be reached.
				try (final ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(msp.getHost(), msp.getPort(), 5000, 5000);) {
					final MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
					multitenancyManagement.askRemoveRemoteTenant(new AskRemoveRemoteTenant().setStUuid(msp.getStUuid()).setTenantUuid(msp.getUuid()));
				} catch (final Throwable t) {
					this.alerter.error(t);
				}
				this.mspService.removeMSP();
			}
		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public MspInfoDto getMspInfo() throws MspManagementException {
		try {
			final MSPInfo msp = this.mspService.getMSP();
			// Returns null when no record is stored. The connected flag is copied as is from the
			// socket service, which may be null.
			MspInfoDto dto = null;
			if (msp != null) {
				dto = new MspInfoDto().setHost(msp.getHost()).setPort(msp.getPort()).setUsername(msp.getUsername()).setContactEmail(msp.getContactEmail()).setContactPhone(msp.getContactPhone())
						.setWebsite(msp.getWebsite()).setConnected(this.standaloneSocketConnectionService.isConnected());

			}
			return dto;
		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public MspConnectResponse addConnection() throws MspManagementException {
		// Declared outside the try so the catch block can still put the host into its disconnect
		// alarm.
		MSPInfo msp = null;
		try {
			msp = this.mspService.getMSP();
			// Checks for a stored record before its host and listening port are used below.
			ValidationUtils.assertNotNull(msp, "common.no.item");
			// The record is fetched a second time from the service rather than reusing msp.
			final CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(this.mspService.getMSP());
			if (response.isOK()) {
				// Example: stored port 9000 and remote 9001, so 9001 is persisted; remote -1
				// leaves the stored port alone. In both cases the remote value, even -1, is passed
				// to the socket service.
				if ((response.getListeningPort() != -1) && (msp.getListeningPort() != response.getListeningPort())) {
					this.mspService.updatePortChanged(response.getListeningPort());
				}
				this.standaloneSocketConnectionService.addConnection(msp.getHost(), response.getListeningPort(), this.alerter, this.settingsService);
				return MspConnectResponse.ok();
			} else {
				// A deleted tenant clears the local record. A disabled tenant raises a warning
				// unless an incompatible-version alarm is still open. Any other failure result is
				// only returned to the caller.
				if (AbstractConnectionResponse.RESULT.TENANT_DELETED == response.getResult()) {
					this.mspService.removeMSP();
				} else if (AbstractConnectionResponse.RESULT.TENANT_DISABLED == response.getResult()) {
					if (!this.alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
						this.alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(msp.getHost()));
					}
				}
				return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason());
			}
		} catch (final Throwable t) {
			// Unlike the other catch blocks, this one matches the throwable itself rather than its
			// cause; handshake failures are logged and reported as AUTHENTICATION_FAILED.
			if (t instanceof MSPHandshakeException) {
				this.alerter.error(t);
				return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.AUTHENTICATION_FAILED);
			} else if (t instanceof RpcConnectTimeoutException) {
				return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_TIME_OUT);
			} else if (t instanceof RpcHttpHostConnectException) {
				return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_REFUSED);
			}
			// For unmatched errors a disconnected alarm is raised with the error message. A
			// failure while raising it is only logged, so the original error is still the one
			// rethrown.
			try {
				if (!this.alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
					this.alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisconnectedEvent(msp != null ? msp.getHost() : "", t.getMessage()));
				}
			} catch (final Throwable t2) {
				this.alerter.error(t2);
			}
			throw new MspManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	public void disconnect() throws MspManagementException {
		try {
			// A null connection state counts as not connected; the exception thrown here is caught
			// just below and wrapped once more.
			if (Objects.isNull(this.standaloneSocketConnectionService.isConnected())) {
				throw new MspManagementException("Not connected to MSP");
			}
			// The boolean returned by disconnect is ignored here, unlike in removeMSP.
			this.standaloneSocketConnectionService.disconnect(this.alerter, this.settingsService);

		} catch (final Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * True only when both objects are present and host and port match; the ports are compared
	 * through Objects.equals.
	 */
	private static boolean isStoredMspEndpoint(final MSPInfo msp, final MspConnectRequest request) {
		return (msp != null) && (request != null) && Objects.equals(msp.getHost(), request.getHost()) && Objects.equals(msp.getPort(), request.getPort());
	}

}
