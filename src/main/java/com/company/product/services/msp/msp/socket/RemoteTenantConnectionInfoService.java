/*
 * Runs a TLS server socket that remote tenant consoles connect to, and sends method calls to those
 * tenants over the connections. initializeListening starts a background thread that builds the SSL
 * context, opens the shared static server socket under LOCK and then accepts connections until
 * MSP_LISTENING is cleared. Each accepted socket gets a RemoteTenantHandler registered with
 * MspProxyModule, which later maps it to a tenant and carries the requests built by
 * dispatchMethod. The static socket, listening flag and state enum are shared by every instance,
 * and shutdownMSPServer or destroyMe stop the listener by clearing the flag and closing the
 * socket.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.PlatformConstants;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.event.MspNotStartListeningAlarm;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.event.MspStopListeningConnectionEvent;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.shared.socket.dto.SocketCallMetadata;
import com.company.product.services.msp.shared.socket.dto.SocketUploadStreamInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.WebUtils;
import com.google.gson.JsonObject;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RemoteTenantConnectionInfoService {

    /**
     * Holds the handlers for live tenant connections; every connection lookup, association and
     * termination in this class is delegated to it.
     */
    @Autowired
    private MspProxyModule mspProxyModule;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * Separate alerter passed to each SendingRequestToRemoteTenantHandler, so per-request logging
     * goes apart from the connection-level alerter above.
     */
    @Autowired
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Static, so one server socket is shared by all instances and by the static shutdown and
     * status methods; creating and closing it happen while holding LOCK.
     */
    private static SSLServerSocket MSP_SOCKET;

    /**
     * Guards creation and closing of MSP_SOCKET, letting shutdownMSPServer block
     * listenRemoteConnection from opening a socket while a shutdown is in progress.
     */
    private static final Object LOCK = new Object();

    /**
     * Keeps the accept loop in listenRemoteConnection running; volatile so a value cleared by
     * shutdownMSPServer on another thread is seen on the loop's next check.
     */
    private static volatile boolean MSP_LISTENING = false;

    /**
     * Reported lifecycle of the server socket, changed only through updateMSPState and read by
     * isMSPSocketReadyForRestart and isRunningWith.
     */
    private static volatile MSP_SOCKET_STATE state = MSP_SOCKET_STATE.ABSENT;

    public static enum MSP_SOCKET_STATE {
        ABSENT, ESTABLISH_IN_PROGRESS, STOP_IN_PROGRESS, RUNNING, STOPPED, STOP_FAILED, ESTABLISH_FAILED
    }

    /**
     * The Java literal holds a backslash followed by n; used as a regex in replaceAll it matches
     * newline characters, which are removed from error response text before JSON parsing.
     */
    private static final String NEW_LINE = "\\n";

    /**
     * Pause after a SocketException from accept, so a socket that keeps failing does not spin the
     * loop, and so the loop gets a chance to see MSP_LISTENING cleared.
     */
    private static final long ACCEPT_FAILURE_BACKOFF_MS = 500;

    /**
     * Does nothing unless multitenancy mode is on; otherwise each call starts a new named thread,
     * so the caller is not blocked by keystore generation or by the accept loop.
     */
    public void initializeListening(boolean isCertificateChanged) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        // The work runs as master through RunAsClosure; the port is read from the setting inside
        // the thread, and any failure, including a missing setting, is reported to the alerter
        // rather than thrown.
        Thread thread = new Thread(() -> new RunAsClosure() {
            public <T> T execute() throws Exception {
                try {
                    Integer port = settingsService.getIntegerValue("system.msp.console.listening.port");
                    listenRemoteConnection(port, isCertificateChanged);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsMasterNoException());
        thread.setName(Lang.get("services.msp.thread.listening"));
        thread.start();
    }

    /**
     * Terminates the tenant's handler first, then logs the disconnect with a localized author
     * label chosen by fromMsp.
     */
    public void disconnectRemoteTenant(String tenantUuid, boolean fromMsp) {
        mspProxyModule.terminateHandler(tenantUuid);

        final String author = Lang.get(fromMsp ? "services.msp.from.msp" : "services.msp.from.client");
        alerter.l7info("services.msp.disconnect.remote.tenant", tenantUuid, author);
    }

    /**
     * Iterates over a copy of the returned UUID collection while terminating each handler; any
     * failure is logged and ends the loop for the remaining tenants.
     */
    public void forceShutdownAllConnectionIfAny() {
        try {
            List<String> sorted = new ArrayList<>(mspProxyModule.getAllConnectedTenantUuids());
            sorted.forEach(mspProxyModule::terminateHandler);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Static so it can run without a bean instance; takes the alerter as a parameter for the same
     * reason. State becomes STOPPED after the wait, or STOP_FAILED if anything throws.
     */
    public static void shutdownMSPServer(Alerter alerter) {
        try {
            synchronized (LOCK) {
                // Cleared first so the accept loop, once accept fails because the socket was
                // closed, ends after its backoff instead of retrying.
                MSP_LISTENING = false;
                long start = System.currentTimeMillis();
                // Holds LOCK for the whole 5000 ms, closing the socket whenever it is open, so
                // listenRemoteConnection cannot set up a new socket in that window. Without a
                // listener (no socket was ever created) there is nothing to close.
                while (System.currentTimeMillis() - start < 5000) {
                    if (MSP_SOCKET != null && !MSP_SOCKET.isClosed()) {
                        closeMspSocket();
                    }
                }
            }
            updateMSPState(MSP_SOCKET_STATE.STOPPED, alerter);
        } catch (Throwable t) {
            updateMSPState(MSP_SOCKET_STATE.STOP_FAILED, alerter);
            alerter.error(t);
        }
    }

    /**
     * Judged from the socket itself rather than from MSP_LISTENING or state, so it is true
     * whenever an open server socket exists.
     */
    public static boolean isMSPListening() {
        return MSP_SOCKET != null && !MSP_SOCKET.isClosed();
    }

    /**
     * Builds the SSL context outside LOCK, then under LOCK opens the server socket, updates state
     * and raises or dismisses the not-listening alarm; only then does it run the accept loop
     * without the lock.
     */
    private void listenRemoteConnection(int port, boolean isCertificateChanged) {
        long threadStart = System.currentTimeMillis();
        try {
            if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return;
            }

            // Built before taking LOCK because it may wait on disk for keystore generation.
            SSLContext sslContext = createSSLContext(isCertificateChanged);

            SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
            synchronized (LOCK) {
                try {
                    updateMSPState(MSP_SOCKET_STATE.ESTABLISH_IN_PROGRESS);
                    MSP_LISTENING = false;
                    // Replaces the shared socket reference; the accept loop reads MSP_SOCKET on
                    // each pass, so it uses whatever socket is stored here.
                    MSP_SOCKET = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port);
                    updateMSPState(MSP_SOCKET_STATE.RUNNING);
                } catch (Throwable t) {
                    // On failure the state becomes ESTABLISH_FAILED and an alarm carrying the port
                    // is raised as master system; the check below then decides whether listening
                    // starts.
                    updateMSPState(MSP_SOCKET_STATE.ESTABLISH_FAILED);
                    new RunAsClosure() {
                        public <T> T execute() {
                            alerter.alarmError(EventConstants.SOURCE.MT, new MspNotStartListeningAlarm(port));
                            return null;
                        }
                    }.runAsMasterSystemNoException();
                }

                // Listening starts only with an open socket; on success the start event is sent
                // and earlier not-listening alarms are dismissed before the flag is set.
                if (MSP_SOCKET != null && !MSP_SOCKET.isClosed()) {
                    alerter.l7info("services.msp.listening.connection.from.remote.tenant", Thread.currentThread().getName(),
                            Thread.currentThread().getId(), port);
                    new RunAsClosure() {
                        public <T> T execute() {
                            alerter.eventInfo(EventConstants.SOURCE.MT, new MspStartListeningConnectionEvent(port));
                            alerter.dismissAlarmsWithName(MspNotStartListeningAlarm.class, MspNotStartListeningAlarm.class);
                            return null;
                        }
                    }.runAsMasterSystemNoException();
                    MSP_LISTENING = true;
                }
            }

            // Each accepted socket that acceptConnection rejects is closed here, so no rejected
            // socket stays open.
            while (MSP_LISTENING) {
                SSLSocket newSocket = null;
                try {
                    newSocket = (SSLSocket) MSP_SOCKET.accept();
                    if (!acceptConnection(newSocket)) {
                        closeSocket(newSocket);
                    }
                } catch (SocketException se) {
                    alerter.l7warn("services.msp.stop.listening.connection.reason", Thread.currentThread().getName(),
                            Thread.currentThread().getId(), se.toString());
                    try {
                        Thread.sleep(ACCEPT_FAILURE_BACKOFF_MS);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before returning so the thread's owner can
                        // still see it; the finally block still logs and emits the stop event.
                        Thread.currentThread().interrupt();
                        return;
                    }
                } catch (Throwable e) {
                    closeSocket(newSocket);
                    alerter.error(e);
                }
            }
        } catch (Throwable e) {
            alerter.error(e);
        } finally {
            long duration = System.currentTimeMillis() - threadStart;
            alerter.l7info("services.msp.stop.listening.connection.from.remote.tenant.finish", Thread.currentThread().getName(),
                    Thread.currentThread().getId(), port, duration);

            new RunAsClosure() {
                public <T> T execute() {
                    alerter.eventInfo(EventConstants.SOURCE.MT, new MspStopListeningConnectionEvent(port, duration));
                    return null;
                }
            }.runAsMasterSystemNoException();
        }
    }

    /**
     * Null-tolerant because accept may have thrown before a socket was assigned; close failures
     * are logged, never rethrown.
     */
    private void closeSocket(SSLSocket newSocket) {
        if (newSocket != null) {
            try {
                newSocket.close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Re-enters LOCK, which shutdownMSPServer already holds; Java monitors are reentrant, so this
     * does not deadlock.
     */
    private static void closeMspSocket() {
        synchronized (LOCK) {
            try {
                if (MSP_SOCKET != null) {
                    MSP_SOCKET.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Writes the keystore used in APR mode from the server certificate and private key, adding the
     * CA file only when it forms a usable issuer chain with them.
     */
    private void generateKeyStoreFiles() throws Exception {
        if (new File("tomcat/cert/.msp_keystore").exists()) {
            alerter.warn("Re-generate SSL context due to certificate has been changed");
        }

        // Holds the shared certificate lock so the certificate files are not changed by other code
        // while being read into the keystore.
        synchronized (CertificateMaterialLock.get()) {
            final String caCertPath = CertificateUtils.isUsableIssuerChain(new File(PlatformConstants.CERT_SERVER[0]),
                    new File(PlatformConstants.CERT_SERVER_PRIVATE[0]),
                    new File(PlatformConstants.CERT_SERVER_CA[0])) ? PlatformConstants.CERT_SERVER_CA[0] : null;

            CertificateUtils.createKeyStoreWith(
                    "tomcat",
                    "KEYSTORE_PASSWORD_PLACEHOLDER",
                    "tomcat/cert/.msp_keystore",
                    PlatformConstants.CERT_SERVER[0],
                    PlatformConstants.CERT_SERVER_PRIVATE[0],
                    null,
                    caCertPath);
        }

        // Wait until the keystore file is visible on disk
        File keyStoreFile = new File("tomcat/cert/.msp_keystore");
        // Polls every 3 seconds and blocks until the file exists; the caller's thread waits here,
        // which is why listening runs on its own thread.
        while (!keyStoreFile.exists()) {
            Thread.sleep(3_000);
            keyStoreFile = new File("tomcat/cert/.msp_keystore");
        }
    }

    /**
     * In APR mode the dedicated keystore is (re)generated when the certificate changed or the file
     * is missing; otherwise the platform keystore is used. The same keystore serves as key and
     * trust material, and the context is fixed to TLS 1.2.
     */
    private SSLContext createSSLContext(boolean isCertificateChanged) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        boolean usingApr = WebUtils.isUsingApr();

        alerter.l7info("services.msp.create.ssl.context.from", usingApr ? "app" : "non-app");
        if (usingApr && (isCertificateChanged || !(new File("tomcat/cert/.msp_keystore").exists()))) {
            generateKeyStoreFiles();
        }

        String keyStorePath = usingApr ? "tomcat/cert/.msp_keystore" : PlatformConstants.CERT_KEYSTORE[0];
        try (FileInputStream file = new FileInputStream(keyStorePath)) {
            keyStore.load(file, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is built from the same keystore, so the certificates it holds decide which peers
        // are trusted.
        trustManagerFactory.init(keyStore);
        final TrustManager[] tm = trustManagerFactory.getTrustManagers();
        final KeyManager[] km = keyManagerFactory.getKeyManagers();

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(km, tm, new SecureRandom());
        return sslContext;
    }

    /**
     * Returns false on any failure so the caller closes the socket; a partly built handler is
     * terminated here before returning.
     */
    private boolean acceptConnection(SSLSocket accept) {
        RemoteTenantHandler remoteTenantHandler = null;
        try {
            int timeout = 60000;
            // 60000 ms read timeout on the accepted socket, also reported in the accept log line.
            accept.setSoTimeout(timeout);
            final String tenantHostname = accept.getInetAddress().getHostAddress();
            // A random connection identifier names the handler until associateConnectionWithTenant
            // links it to a tenant UUID.
            String connectionIdentifier = UUID.randomUUID().toString();
            remoteTenantHandler = new RemoteTenantHandler(connectionIdentifier, accept, mspProxyModule);
            remoteTenantHandler.initialize();
            // Registered with the proxy module before start, so the handler can be found by its
            // identifier as soon as its thread runs.
            mspProxyModule.addNewHandler(remoteTenantHandler);
            remoteTenantHandler.start();
            alerter.l7info("services.msp.accept.connection.from.remote.tenant", tenantHostname, timeout);
        } catch (Throwable t) {
            alerter.l7error("services.msp.error.when.accepting.connection", accept.toString());
            alerter.error(t);

            if (remoteTenantHandler != null) {
                try {
                    remoteTenantHandler.terminateConnection();
                } catch (Throwable inner) {
                    alerter.error(inner);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Links an accepted connection, known by its random identifier, to a tenant; dispatch and
     * isConnected look tenants up by UUID.
     */
    public void associateConnectionWithTenant(String connectionIdentifier, String tenantUuid) throws MspServiceException {
        mspProxyModule.associateHandlerWithTenant(connectionIdentifier, tenantUuid);
    }

    public void terminateConnection(String connectionIdentifier) {
        mspProxyModule.terminateNewHandler(connectionIdentifier);
    }

    /**
     * Returns a Future backed by a new handler thread; maxWaitTime is passed to that handler.
     */
    public Future<Object> dispatchMethod(String action, Method method, Object parameters, String tenantUuid, int maxWaitTime)
            throws MspServiceException {
        return doDispatchMethod(action, method, parameters, tenantUuid, maxWaitTime);
    }

    /**
     * Same as the overload above with maxWaitTime 0.
     */
    public Future<Object> dispatchMethod(String action, Method method, Object parameters, String tenantUuid)
            throws MspServiceException {
        return doDispatchMethod(action, method, parameters, tenantUuid, 0);
    }

    /**
     * Rejects the call if the target tenant has no connection, or if the current user's tenant
     * UUID is neither blank nor "0"; the tenant check runs first.
     */
    private Future<Object> doDispatchMethod(String action, Method method, Object parameters, String tenantUuid, int maxWaitTime)
            throws MspServiceException {
        final String userTenantUuid = AuthenticationInfoService.getCurrentTenantUuidOfUser();

        if (!mspProxyModule.isConnected(tenantUuid)) {
            throw new MspServiceException(Lang.get("services.msp.no.connection.to.remote.tenant", tenantUuid));
        } else if (StringUtils.isNotBlank(userTenantUuid) && !"0".equals(userTenantUuid)) {
            throw new MspServiceException(Lang.get("services.msp.tenant.not.access"));
        }

        try {
            // Builds the RemoteCall payload, converting file parameters to bytes, before the
            // handler thread starts.
            final SendingRequestToRemoteTenantHandler callHandler = new SendingRequestToRemoteTenantHandler(tenantUuid,
                    mspProxyModule,
                    processRequestData(action, method.getName(), parameters, tenantUuid), method.getReturnType(),
                    action + "." + method.getName(), maxWaitTime, alerterSocketRequest);
            callHandler.start();

            return new Future<Object>() {

                // Returns false once the handler thread has ended or a response is ready;
                // otherwise it interrupts only when mayInterruptIfRunning is true.
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    if (!callHandler.isAlive() || callHandler.isResponseReady()) {
                        return false;
                    }

                    if (mayInterruptIfRunning) {
                        callHandler.interrupt();
                        return true;
                    }
                    return false;

                }

                @Override
                public boolean isCancelled() {
                    // Reports the handler thread's interrupt flag, so it reflects interrupts from
                    // anywhere, not only from cancel.
                    return callHandler.isInterrupted();
                }

                @Override
                public boolean isDone() {
                    return callHandler.isResponseReady();
                }

                @Override
                public Object get() throws InterruptedException, ExecutionException {
                    try {
                        return get(0L, null);
                    } catch (TimeoutException e) {
                        throw new ExecutionException(e);
                    }
                }

                @Override
                public Object get(long timeout, TimeUnit unit)
                        throws InterruptedException, ExecutionException, TimeoutException {
                    Object trueObjectResponse = null;
                    try {
                        // A timeout counts only if both it and the unit are set; for example
                        // get(2, SECONDS) gives 2000 ms, while get(5, null) gives 0 and means wait
                        // without limit.
                        long timeToWait = (timeout > 0 && unit != null) ? unit.toMillis(timeout) : 0;
                        // join() returns only once the handler thread has ended, so it is used
                        // only when no timeout was given.
                        if (timeToWait <= 0) {
                            callHandler.join();
                        }
                        long waited = 0L;
                        // Waits on the handler's WAIT_LOCK for the remaining time and adds each
                        // real elapsed wait; with 2000 ms and waits of 1200 and 900 ms, waited
                        // reaches 2100 and TimeoutException is thrown.
                        while (callHandler.isAlive() && !callHandler.isResponseReady()) {
                            DateTime start = DateTime.now();
                            synchronized (callHandler.getWAIT_LOCK()) {
                                callHandler.getWAIT_LOCK().wait(timeToWait - waited);
                            }
                            waited += new Duration(start, DateTime.now()).getMillis();
                            if (timeToWait - waited <= 0) {
                                throw new TimeoutException();
                            }
                        }

                        trueObjectResponse = callHandler.getResponse();
                        if (trueObjectResponse instanceof File) {
                            File finalTrueObjectResponse = (File) trueObjectResponse;
                            // A file response is wrapped so its temporary file is deleted once the
                            // transfer completes, unless it was already deleted.
                            trueObjectResponse = new FileResponse(finalTrueObjectResponse) {
                                @Override
                                public void complete(boolean success, boolean wasDeleted) {
                                    if (!wasDeleted) {
                                        FileUtils.deleteQuietly(finalTrueObjectResponse);
                                    }
                                }
                            };
                        } else if (trueObjectResponse instanceof Throwable) {
                            // A Throwable returned by the remote side is rethrown, then wrapped
                            // below in ExecutionException.
                            throw new MultitenancyServiceException((Throwable) trueObjectResponse);
                        } else if (trueObjectResponse instanceof ErrorRuntimeObject) {
                            final ErrorRuntimeObject errorWrapResponse = (ErrorRuntimeObject) trueObjectResponse;
                            alerter.l7warn("services.msp.parse.response.error", tenantUuid, action + "." + method.getName(),
                                    errorWrapResponse.getT().toString());
                            // The raw response text, with newlines removed, is parsed as a JSON
                            // object and returned in place of the error wrapper; a parse failure
                            // becomes an ExecutionException.
                            trueObjectResponse = errorWrapResponse.getResponseText().replaceAll(NEW_LINE, "");
                            try {
                                trueObjectResponse = SerializationUtils.getSharedGsonInstance().fromJson((String) trueObjectResponse, JsonObject.class);
                            } catch (Throwable t) {
                                throw new MspServiceException(t);
                            }
                        }

                        // Copies the handler's custom file name into the current call's metadata
                        // when there is one, for the response.
                        if (CallContext.getCallMetadata() != null) {
                            CallContext.getCallMetadata().setResponseCustomFileName(callHandler.getResponseCustomFileName());
                        }
                        return trueObjectResponse;
                    } catch (TimeoutException | InterruptedException t) {
                        throw t;
                    } catch (Throwable t) {
                        if (trueObjectResponse instanceof File) {
                            FileUtils.deleteQuietly(((File) trueObjectResponse));
                        }
                        throw new ExecutionException(t);
                    }
                }
            };
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public boolean isConnected(String tenantUuid) {
        return mspProxyModule.isConnected(tenantUuid);
    }

    public Collection<String> getConnectedTenantUuids() {
        return mspProxyModule.getAllConnectedTenantUuids();
    }

    /**
     * getParameters must run before processFromCallMetadata so the bytes it reads are reused by
     * file name instead of reading upload streams again.
     */
    private RemoteCall processRequestData(String action, String methodName, Object parameters, String tenantUuid) {
        Map<Integer, Object> fileMaps = new HashMap<>();
        Map<String, byte[]> bytesMap = new HashMap<>();
        List<SocketUploadStreamInfo> streams = new ArrayList<>();

        Object params = getParameters(parameters, fileMaps, bytesMap);
        processFromCallMetadata(streams, bytesMap);

        return new RemoteCall()
                .setAction(action)
                .setMethod(methodName)
                .setParameters(params)
                .setTenantUuid(tenantUuid)
                .setSocketCallMetadata(new SocketCallMetadata().setFileMaps(fileMaps).setStreams(streams));
    }

    /**
     * Non-array parameters and arrays without File or File[] are returned unchanged. Otherwise the
     * array is modified in place: for [String, File a.txt], fileMaps gets {1: "a.txt"}, element 1
     * becomes its bytes and bytesMap maps "a.txt" to them.
     */
    private Object getParameters(Object originalParameters, Map<Integer, Object> fileMaps, Map<String, byte[]> bytesMap) {
        if (!(originalParameters instanceof Object[])) {
            return originalParameters;
        }
        final Object[] params = (Object[]) originalParameters;
        boolean hasFile = Arrays.stream(params).anyMatch(p -> p instanceof File || p instanceof File[]);
        if (!hasFile) {
            return originalParameters;
        }

        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof File[]) {
                    File[] files = (File[]) params[i];
                    // File arrays are ordered by the call metadata's index comparison, and the
                    // sub-map keys "0", "1", ... follow that order.
                    files = Arrays.stream(files).sorted((o1, o2) -> CallContext.getCallMetadata().compareIndex(o1, o2))
                            .toArray(File[]::new);
                    byte[][] bytes = new byte[files.length][];
                    Map<String, String> subMap = new HashMap<>();
                    for (int j = 0; j < files.length; j++) {
                        bytes[j] = Files.readAllBytes(files[j].toPath());
                        String fileName = CallContext.getCallMetadata().getFileOriginalName(files[j]);
                        subMap.put(String.valueOf(j), fileName);
                        // Keyed by original file name, so two files with the same name keep only
                        // the later bytes.
                        bytesMap.put(fileName, bytes[j]);
                    }
                    fileMaps.put(i, subMap);
                    params[i] = bytes;
                } else if (params[i] instanceof File) {
                    String fileName = CallContext.getCallMetadata().getFileOriginalName((File) params[i]);
                    fileMaps.put(i, fileName);
                    byte[] bytes = Files.readAllBytes(((File) params[i]).toPath());
                    params[i] = bytes;
                    bytesMap.put(fileName, bytes);
                }
            }
            return params;

        } catch (Throwable t) {
            // Read failures are rethrown unchecked, ending the dispatch with MspServiceException.
            throw new RuntimeException(t);
        }
    }

    /**
     * Adds one stream entry for each original uploaded file, using bytes already read for the same
     * name, or else reading the upload stream fully.
     */
    private void processFromCallMetadata(List<SocketUploadStreamInfo> streams, Map<String, byte[]> bytesMap) {
        try {
            CallMetadata callMetadata = CallContext.getCallMetadata();
            if (callMetadata != null && callMetadata.getOriginalFiles() != null) {
                for (UploadFileInfo uploadFileInfo : callMetadata.getOriginalFiles()) {
                    final byte[] bytes = bytesMap.get(uploadFileInfo.getOriginalFilename());
                    streams.add(new SocketUploadStreamInfo()
                            .setActionUuid(uploadFileInfo.getFileUploadFieldName())
                            .setFilename(uploadFileInfo.getOriginalFilename())
                            .setBytes(bytes != null ? bytes : IOUtils.toByteArray(uploadFileInfo.getStream())));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void updateMSPState(MSP_SOCKET_STATE newState) {
        updateMSPState(newState, alerter);
    }

    /**
     * Logs the old and new state only when an alerter is given, then stores the new state.
     */
    public static void updateMSPState(MSP_SOCKET_STATE newState, Alerter alerter) {
        if (alerter != null) {
            alerter.l7info("services.msp.listening.connection.change.state", state, newState);
        }
        state = newState;
    }

    /**
     * True only while running on a different port; for example running on 8443 with newPort 9443
     * gives true, and 8443 gives false.
     */
    public static boolean isMSPSocketReadyForRestart(int newPort) {
        return MSP_SOCKET_STATE.RUNNING == state && MSP_SOCKET.getLocalPort() != newPort;
    }

    /**
     * True only while running on exactly this port, the opposite port test to
     * isMSPSocketReadyForRestart.
     */
    public static boolean isRunningWith(int port) {
        return MSP_SOCKET_STATE.RUNNING == state && MSP_SOCKET.getLocalPort() == port;
    }

    /**
     * On bean shutdown in multitenancy mode, tenant connections are terminated before the server
     * socket is closed.
     */
    @PreDestroy
    public void destroyMe() {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            forceShutdownAllConnectionIfAny();
            shutdownMSPServer(alerter);
        }
    }
}
