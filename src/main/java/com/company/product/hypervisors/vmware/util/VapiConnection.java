/*
 * Holds one authenticated vSphere Automation API session over HTTPS and hands out service stubs
 * that share it. The constructor connects at once: it builds the HTTP settings and stub factory
 * and logs in with user name and password. It then swaps those credentials in the shared stub
 * configuration for the returned session id, so every stub from createStub runs under that
 * session. close deletes the session, retrying once, and then drops the HTTP connection, so stubs
 * should be made only between construction and close.
 */
package com.company.product.hypervisors.vmware.util;

import com.company.product.utils.Utils;
import com.vmware.cis.Session;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;

/**
 * Implements AutoCloseable so that try-with-resources ends the session and the connection.
 */
public class VapiConnection implements AutoCloseable {

    private final static String VAPI_PATH = "/api";

    /**
     * Pause in milliseconds before the single retry of session deletion.
     */
    private static final int WAIT_TIMEOUT = 500;

    // This is the maximum time in milliseconds the HTTP connection will wait
    // until a connection is established

    private static final int CONNECT_TIMEOUT = 60 * 1000;
    // Maximum time for a network read in milliseconds

    private static final int SOCKET_SO_TIMEOUT = 60 * 1000;
    // Maximum number of HTTP connections

    private static final int MAX_CONNECTIONS = 1;

    /**
     * Set by createApiStubFactory and cleared by destroyConnection only after a successful
     * disconnect.
     */
    private ProtocolConnection serverConnection;

    private StubFactory stubFactory;

    /**
     * Non-null only after a successful login; connect refuses to run again while it is set.
     */
    private Session sessionSvc;

    private StubConfiguration stubConfig;

    public VapiConnection(final String server, final String username, final String password) {

        connect(server, username, password);
    }

    private void connect(final String server, final String username, final String password) {
        if (sessionSvc != null) {
            throw new IllegalStateException("session already created");
        }
        HttpConfiguration httpConfig = buildHttpConfiguration();
        stubFactory = createApiStubFactory(server, httpConfig);

        ExecutionContext.SecurityContext securityContext = SecurityContextFactory.createUserPassSecurityContext(username,
                password.toCharArray());
        stubConfig = new StubConfiguration(securityContext);
        Session session = stubFactory.createStub(Session.class, stubConfig);
        char[] sessionId;
        // If login fails, the HTTP connection already opened is closed before the error
        // propagates.
        try {
            sessionId = session.create();
        }
        catch (final Throwable t) {
            destroyConnection();
            throw t;
        }

        final SessionSecurityContext sessionSecurityContext = new SessionSecurityContext(sessionId);

        // Replaces user and password in the shared configuration, so later stubs authenticate with
        // the session id instead.
        stubConfig.setSecurityContext(sessionSecurityContext);

        // Re-create the session stub
        sessionSvc = stubFactory.createStub(Session.class, stubConfig);
    }

    public <T extends Service> T createStub(final Class<T> serviceClass) {

        // Uses the session-based configuration, which becomes null after a successful close.
        return stubFactory.createStub(serviceClass, stubConfig);
    }

    @Override
    public void close() throws Exception {

        disconnect();
    }

    private void disconnect() {

        // Logout runs before the connection is dropped because deleting the session needs the open
        // connection.
        logout();

        destroyConnection();
    }

    private void logout() {
        if (sessionSvc != null) {
            // Both fields are cleared only when delete succeeds; if the retry also fails they stay
            // set and the error is swallowed.
            try {
                sessionSvc.delete();
                sessionSvc = null;
                stubConfig = null;
            }
            catch (final Throwable t) {
                Utils.sleepPeacefully(WAIT_TIMEOUT);
                try {
                    sessionSvc.delete();
                    sessionSvc = null;
                    stubConfig = null;
                }
                catch (final Throwable e) {

                    // tried.
                }
            }
        }
    }

    private void destroyConnection() {

        // On failure the field stays set and the error is only printed.
        if (serverConnection != null) {
            try {
                serverConnection.disconnect();
                serverConnection = null;
            }
            catch (final Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private HttpConfiguration buildHttpConfiguration() {

        return new HttpConfiguration.Builder()
                .setSslConfiguration(buildSslConfiguration()).setConnectTimeout(CONNECT_TIMEOUT)
                .setSoTimeout(SOCKET_SO_TIMEOUT).setMaxConnections(MAX_CONNECTIONS).getConfig();
    }

    private HttpConfiguration.SslConfiguration buildSslConfiguration() {

        return new HttpConfiguration.SslConfiguration.Builder()
                .disableCertificateValidation().disableHostnameVerification().getConfig();
    }

    private StubFactory createApiStubFactory(final String server, final HttpConfiguration httpConfig) {

        final ProtocolFactory protocolFactory = new ProtocolFactory();
        final String apiUrl = "https://" + server + VAPI_PATH;

        // Stored for the later disconnect, so the stub factory and the connection it uses come
        // from this same call.
        serverConnection = protocolFactory.getHttpConnection(apiUrl, null, httpConfig);

        final ApiProvider provider = serverConnection.getApiProvider();
        return new StubFactory(provider);
    }

}
