/*
 * Helpers for reaching a remote MSP console over Ext Direct: building an adaptor builder with
 * given timeouts and a TLS context, asking the console to check a tenant's credentials, and
 * storing a changed listening port. checkRemoteAuthorization(MSPInfo) copies the stored connection
 * data into an MspConnectRequest and hands it to the overload, which opens and closes its own
 * builder per call. getAndUpdatePortConnectIfAny runs that check as master and writes back a
 * differing port.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.model.MSPInfo;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class MspUtils {
	/**
	 * Timeouts in milliseconds: the three short ones are 5 * 1000 = 5,000 ms each, while
	 * READ_TIMEOUT allows 2 * 60 * 1000 = 120,000 ms.
	 */
	public static final int SHORT_CONNECT_TIMEOUT = 5 * 1000;
	public static final int CONNECT_TIMEOUT = 5 * 1000;
	public static final int SHORT_READ_TIMEOUT = 5 * 1000;
	public static final int READ_TIMEOUT = 2 * 60 * 1000;

	/**
	 * Any failure while building, including setting up the TLS context, is wrapped in
	 * MspServiceException; the caller owns the returned builder and must close it, as the
	 * try-with-resources callers do.
	 */
	public static ExtDirectAdaptorBuilder getAdaptorBuilder(String remoteHost, int remotePort, int connectTimeout, int readTimeout) throws MspServiceException {
		try {
			return new ExtDirectAdaptorBuilder(remoteHost, remotePort, "0", null, null, null,
					connectTimeout, readTimeout, acceptPresentedCertificate());
		} catch (Exception e) {
			throw new MspServiceException(e);
		}
	}
	
	/**
	 * The MSP console's web calls accept the certificate it presents (at first its self-signed one):
	 * connectAndGetCertificate hands that certificate to the user to accept, and the link's socket then
	 * trusts only the accepted one (msp.cert).
	 */
	private static SSLContext acceptPresentedCertificate() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) { }
			public void checkServerTrusted(X509Certificate[] chain, String authType) { }
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { }
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		return context;
	}

	/**
	 * Checks the remote system for a change in the listening port, which should affect this local tenant instance.
	 * If there is a change, updates the local tenant.
	 */
	public static void getAndUpdatePortConnectIfAny(final MspService mspService) {
		// Every failure, such as an unreachable console or a null response, is swallowed, so a
		// port check never interrupts its caller.
		try {
			new RunAsClosure() {
				@Override public <T> T execute() throws Exception {
					MSPInfo msp = mspService.getMSP();
					CheckRemoteTenantAuthorizationResponseDto response = checkRemoteAuthorization(msp);
					// Only an OK response with a port different from the stored one triggers an
					// update; a rejected check leaves the local tenant unchanged.
					if (response.isOK()) {
						if (response.getListeningPort() != msp.getListeningPort()) {
							mspService.updatePortChanged(response.getListeningPort());
						}
					}
					return null;
				}
			}.runAsMasterNoException();
		} catch (Throwable t) {
			// never mind...
		}
	}

	/**
	 * Copies host, port, credentials, tenant uuid and st uuid; no client deployment uuid is set
	 * here before the request is forwarded.
	 */
	public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MSPInfo mspInfo) throws Exception {
		MspConnectRequest mspConnectRequest = new MspConnectRequest()
				.setHost(mspInfo.getHost())
				.setPort(mspInfo.getPort())
				.setUsername(mspInfo.getUsername())
				.setPassword(mspInfo.getPassword())
				.setTenantUuid(mspInfo.getUuid())
				.setStUuid(mspInfo.getStUuid());

		return checkRemoteAuthorization(mspConnectRequest);
	}
	
	public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MspConnectRequest request) throws Exception {
		// Opens a builder with CONNECT_TIMEOUT and READ_TIMEOUT for this single call;
		// try-with-resources closes it whether the call returns or throws, and exceptions
		// propagate.
		try (ExtDirectAdaptorBuilder adaptorBuilder = getAdaptorBuilder(request.getHost(), request.getPort(), CONNECT_TIMEOUT, READ_TIMEOUT)) {
			MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
			return multitenancyManagement.checkRemoteAuthorization(
					new CheckRemoteTenantAuthorizationRequest().setUsername(request.getUsername())
														   .setPassword(request.getPassword())
														   .setTenantUuid(request.getTenantUuid())
														   .setStUuid(request.getStUuid())
														   .setClientDeploymentUuid(request.getClientDeploymentUuid()));
		}
	}

}
