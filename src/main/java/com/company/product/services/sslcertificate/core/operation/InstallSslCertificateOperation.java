/*
 * Installs a new server private key and certificate chain into the embedded Tomcat and records
 * progress in one static install state that callers can poll. run first claims that state under
 * STATE_LOCK, then under INSTALL_LOCK validates the request into a chain, writes the PEM files,
 * and either rewrites the APR server config or rebuilds the keystore before swapping the secure
 * connector. Each branch snapshots the files it touches in an SslCertificateTransaction and calls
 * rollback with the captured connector state if any step throws. After the install, run restarts
 * the MSP connection, raises an install event and dismisses the four expiry alarms. On every path
 * the uploaded files are deleted before the state becomes SUCCEEDED or FAILED.
 */
package com.company.product.services.sslcertificate.core.operation;

import com.company.product.PlatformConstants;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.certificate.CertificateChain;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.web.WebUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InstallSslCertificateOperation extends AbstractInstallSslCertificateOperation {

	/**
	 * Static, so every instance of this component shares one record. It moves from RUNNING to
	 * SUCCEEDED or FAILED in run, and back to ABSENT through dismissState.
	 */
	private static final InstallState INSTALL_STATE = new InstallState();
	/**
	 * Guards INSTALL_STATE only. It is separate from INSTALL_LOCK, so getState and dismissState do
	 * not wait behind a long file write or connector swap.
	 */
	private static final Object STATE_LOCK = new Object();

	public InstallSslCertificateOperation(	@Qualifier("AlerterMain") Alerter alerter, 
											GenericResolver gr, 
											SslCertificateService sslCertificateService,
											MspConnectionService mspConnectionService) {
		super(alerter, gr, sslCertificateService, mspConnectionService);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void run(InstallSslCertificateRequest request) throws SslCertificateServiceException {
		String failureReason = null;
		boolean started = false;
		
		try {
			// The check and the switch to RUNNING happen under one lock. Without it, two callers
			// could both see a non-running state and both start an install.
			synchronized (STATE_LOCK) {
				ensureValidStateForCreate();
				updateState(InstallState.STATE.RUNNING, null);
				// Marks that this call owns the RUNNING state. A call rejected by
				// ensureValidStateForCreate leaves started false, so its finally block does not
				// overwrite the state of the install that is still running.
				started = true;
			}
			alerter.l7info("sslcertificate.info", new Object[] { CertificateUtils.certInfo(request.getCertificateFile(), 
				request.getIntermediateCertificateFile()) });	
			synchronized (INSTALL_LOCK) {
				// The validated chain drives both the file writes and the later decision whether
				// to log an intermediate certificate.
				CertificateChain chain = assertValidParameters(request);
				
				logDiscardedCertificates(chain);
				
				// The APR path points the server config at PEM files. The other path packs the
				// same PEM files into a keystore.
				if (WebUtils.isUsingApr()) {
					installForApr(request, chain);
				} else {
					installForNonApr(request, chain);
				}
						
				// Log the installed certificates
				GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
				alerter.l7info("sslcertificate.certificate.install.msg", new Object[] { response.toString() });
				if (chain.hasIssuers()) {
					response = sslCertificateService.getCurrentSslIntermediateCertificate();
					alerter.l7info("sslcertificate.intermediate.certificate.install.msg", new Object[] { response.toString() });
				}
			}
		
			// Reconnect after the certificate has been changed 
			mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));
			// The event carries the tenant identifier of the account the call is running as.
			alerter.alarmInfo(EventConstants.SOURCE.ICT, new InstallNewSslCertEvent(BasicAccountInfo.create().getTenantIdentifier()));
			
			// Dismiss alarms
			alerter.dismissAlarmsWithName(
				SslCertificateExpiresAlarm.class,
				SslCertificateExpiredAlarm.class,
				SslIntermediateCertificateExpiresAlarm.class,
				SslIntermediateCertificateExpiredAlarm.class);
		} catch (Throwable t) {			
			// Any Throwable, Errors included, sets failureReason, so the finally block records
			// FAILED. The original is kept as the cause of the rethrown exception.
			failureReason = getDescription(t);
			
			throw new SslCertificateServiceException(t);
		} finally {
			InstallState.STATE state;
			
			if (failureReason != null) {
				state = InstallState.STATE.FAILED;
			} else {
				state = InstallState.STATE.SUCCEEDED;
			}
			
		    // The uploaded temporary files are deleted on success, on failure and also when the
		    // call was rejected because another install was running.
		    if (request.getPrivateKeyFile() != null) {
		        FileUtils.deleteQuietly(request.getPrivateKeyFile());
		    }
		    if (request.getCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getCertificateFile());
            }
		    if (request.getIntermediateCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getIntermediateCertificateFile());
            }

		    // Do this last.
			if (started) {
				// Because the terminal state is written only after the uploads are deleted, a
				// poller that sees SUCCEEDED or FAILED knows the temporary files are already gone.
				updateState(state, failureReason);
			}
		} 
	}
	
	/**
	 * failureReason is null for SUCCEEDED and ABSENT. Both setters are applied under STATE_LOCK,
	 * so a reader never sees a new state paired with the old reason.
	 */
	public void updateState(InstallState.STATE state, @N String failureReason) {
		synchronized (STATE_LOCK) {
			INSTALL_STATE.setState(state).setFailureReason(failureReason);
		}
	}

	/**
	 * Returns the shared INSTALL_STATE object itself rather than a copy.
	 */
	public InstallState getState() {
		synchronized (STATE_LOCK) {
			return INSTALL_STATE;
		}
	}
	
	public void dismissState() {
		synchronized (STATE_LOCK) {
			// Only a terminal state can be dismissed
			if (INSTALL_STATE.getState().isTerminal()) {
				// This call takes STATE_LOCK again while already holding it. Java monitors are
				// reentrant, so it does not block.
				updateState(InstallState.STATE.ABSENT, null);
			}
		}
	}
	
	private void installForApr(	InstallSslCertificateRequest request, 
								CertificateChain chain) throws Exception {
		// An empty or null password becomes null, and null is what is passed on for a key without
		// a password.
		String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
		// When the chain has no issuers, the config gets a null CA path, so the connector is built
		// without a CA file.
		String sslCaCertPathRelative = chain.hasIssuers() ? PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null;
		
		File configFile = new File("tomcat/conf/server-windows.xml");

		CustomCatalina catalina = Bootstrap.getCatalina();
		// The current connector certificate is captured before anything changes, so rollback can
		// restore it. true selects the APR lookup, and the non-APR branch passes false.
		CustomCatalina.SslCertificateState certificateState = CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(true));
		SslCertificateTransaction transaction = new SslCertificateTransaction();
		
		try {
			// All snapshots are taken before the first write. A path with no file at this point is
			// still recorded, so rollback deletes any file the install creates there.
			transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
			transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
			transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
			transaction.snapshot("tomcat/conf/server-windows.xml");

			CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(PlatformConstants.CERT_SERVER_PRIVATE[0]), sslCertKeyPass);
			CertificateUtils.writeChainAsPem(chain, new File(PlatformConstants.CERT_SERVER[0]), new File(PlatformConstants.CERT_SERVER_CA[0]));
	
			// If a later step fails, the rollback restores the config file from its snapshot
			updateConfig(configFile, sslCaCertPathRelative);
	
			// On normal completion the backups are deleted during cleanup
			catalina.replaceAprSecureConnector(sslCaCertPathRelative);
		} catch (Throwable t) {
			// rollback receives both the file snapshots and the captured connector state, so files
			// and connector are restored together.
			rollback(transaction, catalina, certificateState);
			
			// Make sure the stack trace is not lost
			throw t;
		} finally {
			// Runs after success and after rollback alike, so the transaction's backups are
			// handled on both paths.
			cleanup(transaction);
		}	
	}
	
	private void installForNonApr(	InstallSslCertificateRequest request, 
									CertificateChain chain) throws Exception {
		String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
		CustomCatalina catalina = Bootstrap.getCatalina();
		CustomCatalina.SslCertificateState certificateState = CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(false));
		SslCertificateTransaction transaction = new SslCertificateTransaction();
		
		try {
			transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
			transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
			transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
			// The keystore takes the place of the server config in the snapshot set, because this
			// branch rebuilds the keystore instead of editing any XML.
			transaction.snapshot(PlatformConstants.CERT_KEYSTORE[0]);

			CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(PlatformConstants.CERT_SERVER_PRIVATE[0]), sslCertKeyPass);
			CertificateUtils.writeChainAsPem(chain, new File(PlatformConstants.CERT_SERVER[0]), new File(PlatformConstants.CERT_SERVER_CA[0]));
			
			// Rebuild the keystore Tomcat reads from the written PEM files
			CertificateUtils.createKeyStoreWith("tomcat", 
												"KEYSTORE_PASSWORD_PLACEHOLDER", 
												PlatformConstants.CERT_KEYSTORE[0], 
												PlatformConstants.CERT_SERVER[0], 
												PlatformConstants.CERT_SERVER_PRIVATE[0], null,
												chain.hasIssuers() ? PlatformConstants.CERT_SERVER_CA[0] : null);
			
			// On normal completion the backups are deleted during cleanup
			catalina.replaceSecureConnector();
		} catch (Throwable t) {
			rollback(transaction, catalina, certificateState);
			
			// Make sure the stack trace is not lost
			throw t;
		} finally {
			cleanup(transaction);
		}	
	}

	/**
	 * Only RUNNING blocks a new install. A SUCCEEDED or FAILED state that was never dismissed does
	 * not stop another run.
	 */
	private void ensureValidStateForCreate() throws SslCertificateServiceException {
		if (InstallState.STATE.RUNNING.equals(INSTALL_STATE.getState())) {
			String message = Lang.get("sslcertificate.install.already.running");
			
			throw new SslCertificateServiceException(message);
		}
	}
}
