/*
 * Starts or stops the socket link to the MSP console on a standalone (non-multitenant) install,
 * based on the ALLOW_ADD_MSP license property. At startup, tenantEnable registers alert listeners,
 * restores the MSP certificate file from the console if it is missing, then sets the listening
 * state. A newly installed license reruns that update with startup false, which can also drop a
 * live connection and raise an alarm. Final fields are filled through the constructor generated by
 * @AllArgsConstructor, and the @Autowired fields through field injection.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.standalone.event.STLicenseNotSupportedAlarm;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.certificate.CertificateUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class StandaloneEventHandlingService implements TenantLifecycleAware {

	private final LicensingService licensingService;
	private final StandaloneSocketConnectionService standaloneSocketConnectionService;
	private final BrandingResolver brandingResolver;
	@Qualifier("AlerterMSPConnection")
	private final Alerter alerter;
	@Qualifier("SettingsService")
	private final SettingsService settingsService;
	
	@Autowired protected TaskExecutorService taskExecutorService;

	/**
	 * Used to look up the configured MSP.
	 */
	@Autowired private MspService mspService;
	
	/**
	 * Used to get the product installation uuid. For use with resending the certificate file.
	 */
	@Autowired private ConfigurationInfoService configurationInfoService;

	@Override
	public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
		// Acts only on a startup request in standalone mode; other enable requests and multitenant
		// mode do nothing.
		if (!MultitenancyInfoService.isMultitenancyModeEnabled() && request.isStartup()) {
			alerter.addListenersForInstance(this);

			// Verify and resend certificate file if needed
			try {
				// A certificate failure is logged, not rethrown, so the listening state below is
				// still set up.
				ensureMspCertificateExists();
			} catch (Exception e) {
				alerter.error("Failed to ensure MSP certificate exists on startup", e);
			}

			updateStandaloneListeningState(true);
		}
	}

	/**
	 * Verifies if the certificate file exists, and if not, fetches a new one from the
	 * master system and generates it locally.
	 */
	private void ensureMspCertificateExists() throws Exception {
		// Relative path, so it resolves against the process working directory.
		Path certPath = Paths.get("tomcat/cert/msp.cert");

		// If certificate file already exists, nothing to do
		if (Files.exists(certPath)) {
			return;
		}

		// Get MSP info
		MSPInfo msp = new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) mspService.getMSP();
			}
		}.runAsMasterSystemNoException();

		if (msp == null) {
			return; // No MSP configured
		}

		// Extract credentials
		String username = msp.getUsername();
		String password = msp.getPassword();

		// Skip if no credentials or if password is placeholder
		if (password == null || "$FAKE_PASSWORD$".equals(password)) {
			return;
		}

		// Call master to get certificate
		GetMspInfoResponse response;
		// The 5,000 ms short connect timeout makes an unreachable console fail this startup step
		// quickly, while the read still allows 120,000 ms.
		try (ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(msp.getHost(), 
				msp.getPort(), MspUtils.SHORT_CONNECT_TIMEOUT, MspUtils.READ_TIMEOUT)) {
			MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);

			// Get product installation UUID for authentication
			String deploymentUuid = configurationInfoService.getProductInstallationUuid();

			// Sends the stored credentials and uuids as for an authorization check, plus this
			// installation's uuid as the client deployment uuid.
			response = multitenancyManagement.getMspInfo(
					new CheckRemoteTenantAuthorizationRequest()
							.setUsername(username)
							.setPassword(password)
							.setStUuid(msp.getStUuid())
							.setTenantUuid(msp.getUuid())
							.setClientDeploymentUuid(deploymentUuid));
		}

		// Generate certificate file if we received it
		if (response != null && response.getCertificate() != null && response.getCertificate().length != 0) {
			// A null or empty certificate writes nothing, so the file stays absent and the next
			// startup tries again.
			CertificateUtils.generateCertificateFile(response.getCertificate(), "tomcat/cert/msp.cert");
			alerter.l7info("services.st.msp.cert.regenerated", "tomcat/cert/msp.cert");
		}
	}

	@EventListener
	private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
		// License events are ignored in multitenant mode.
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			return;
		}

		// Passing false allows a live connection to be dropped when the new license no longer
		// permits MSP.
		updateStandaloneListeningState(false);
	}

	private void updateStandaloneListeningState(boolean startup) {
		boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_ADD_MSP, false);
		// Boolean.TRUE.equals treats a null result as not connected.
		boolean isConnected = Boolean.TRUE.equals(standaloneSocketConnectionService.isConnected());
		alerter.l7info("services.st.update.standalone.listening.state.info", startup, isConnected, canDo);

		// Skipped at startup; after a license change, a connected link without permission is
		// disconnected and a warning alarm carrying the sales email is raised.
		if (!startup && isConnected && !canDo) {
			standaloneSocketConnectionService.disconnect(alerter, settingsService);

			alerter.alarmWarning(EventConstants.SOURCE.MSP, new STLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
		}

		// Without permission the connection service is shut down whether or not it was connected;
		// with it, both threads are set up and any earlier license alarm is dismissed.
		if (!canDo) {
			standaloneSocketConnectionService.shutdown();
		} else {
			try {
				standaloneSocketConnectionService.setupConnectionThread();
				standaloneSocketConnectionService.setupCheckConnectThread();

				alerter.dismissAlarmsWithName(STLicenseNotSupportedAlarm.class);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}
}
