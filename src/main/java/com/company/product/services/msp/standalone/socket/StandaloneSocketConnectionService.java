/*
 * addConnection replaces any open connection with a new TLS socket, starts a reader thread bound
 * to that socket, and then sends the login through the shared proxy module, waiting about a minute
 * for the answer. The reader hands each incoming part to the proxy module. Its
 * processIncomingMessage decodes a RemoteCall, runs it by reflection on the Spring bean whose
 * RemotingApiAction annotation lists a type with that simple name, and queues the result or error
 * text on the current output stream. socket, out and the two thread fields are guarded by lock.
 * The connected, tenantDisabled, restart and shutdown flags are volatile and are read once a
 * minute by the check loop to decide whether to call addConnection again. setupConnectionThread
 * starts the proxy module's sending thread and setupCheckConnectThread starts the check loop;
 * shutdown stops the loop and closes the socket but leaves the proxy module running.
 */
package com.company.product.services.msp.standalone.socket;

import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.LoginResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.SendingMessageCallHandler;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * The standalone side of the link to an MSP console: one TLS connection to the console's listening
 * port (trusting only the console certificate stored in tomcat/cert/msp.cert), a login as the MSP
 * user of this installation's tenant, and then the console's calls, which run here as the system
 * user against this installation's own API and are answered over the same connection. A check
 * thread reconnects when the connection is lost, unless the console disabled the tenant.
 */
@Service
public class StandaloneSocketConnectionService implements ApplicationContextAware {

    /**
     * Relative path, so Paths.get resolves it against the process working directory; the file is
     * read again on every connection attempt.
     */
    static final String MSP_CERTIFICATE_PATH = "tomcat/cert/msp.cert";
    /**
     * Applies only to the TCP connect in addConnection; reads after that have no timeout.
     */
    static final int CONNECT_TIMEOUT = 5_000;
    /**
     * Given to LoginCallHandler; login joins the handler for one second longer, so the handler's
     * own timeout can end it first.
     */
    static final int LOGIN_TIMEOUT = 60_000;
    /**
     * checkLoop sleeps this long before every check, so the first reconnect attempt comes a minute
     * after the loop starts.
     */
    static final long CHECK_INTERVAL_MILLIS = 60_000L;

    /**
     * The session id under which the console's calls run here; a new one for each connection.
     */
    private static volatile String userSessionId = UUID.randomUUID().toString();

    /**
     * getMSP yields the linked console row, or null when none is linked, which makes addConnection
     * fail.
     */
    @Autowired
    private MspService mspService;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Searched on every incoming call for beans annotated with RemotingApiAction.
     */
    private ApplicationContext applicationContext;

    /**
     * One module for the service's whole life, shared by the login and by the answers to the
     * console's calls across reconnections.
     */
    private final StandaloneProxyModule proxyModule = new StandaloneProxyModule();

    /**
     * Guards socket, out and the two thread fields; it is never held while waiting for the login
     * answer.
     */
    private final Object lock = new Object();
    /**
     * The current connection, or null when closed; a reader thread clears it only while it still
     * points at that thread's own socket.
     */
    private SSLSocket socket;
    /**
     * Used by the login handler and by queued answers, each taking it under lock at the moment of
     * use.
     */
    private ObjectOutputStream out;
    /**
     * Bound to one socket; a new one starts for each connection and ends when its socket closes.
     */
    private Thread readerThread;
    /**
     * Kept so that setupCheckConnectThread starts at most one live loop and shutdown can interrupt
     * it.
     */
    private Thread checkThread;

    /**
     * Null until a connection was set up once; then whether it is open.
     */
    private volatile Boolean connected;
    /**
     * While set, checkLoop skips reconnecting; only addConnection or a call with false clears it.
     */
    private volatile boolean tenantDisabled;
    /**
     * Makes checkLoop reconnect even when connected is true; addConnection clears it.
     */
    private volatile boolean mspServerSocketRestart;
    /**
     * Stops checkLoop; both setup methods clear it again.
     */
    private volatile boolean shutdown;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Static, so it can be read without the bean; addConnection replaces it for each new socket,
     * before the login.
     */
    public static String getUserSessionId() {
        return userSessionId;
    }

    /**
     * Callers must cope with null, returned until a login result, a disconnect or a closed
     * connection sets a value.
     */
    public Boolean isConnected() {
        return connected;
    }

    /**
     * The console disabled this installation's tenant: the connection is not reopened.
     */
    public void setTenantDisabled(boolean tenantDisabled) {
        this.tenantDisabled = tenantDisabled;
        // Setting false only clears the flag; the check loop reconnects at its next wake, because
        // connected is then no longer true.
        if (tenantDisabled) {
            closeSocket();
        }
    }

    /**
     * The console restarts its listening (new port, new certificate or update): the connection is
     * reopened by the check thread.
     */
    public void setMSPServerSocketRestart(boolean restart) {
        this.mspServerSocketRestart = restart;
        // closeSocket sets connected to false, and the flag alone forces checkLoop to reconnect
        // even if a connection reported true in between.
        if (restart) {
            closeSocket();
        }
    }

    /**
     * Opens the connection to the console's listening port and logs in with the stored MSP user.
     */
    public void addConnection(String host, int listeningPort, Alerter alerter, SettingsService settingsService) throws Exception {
        // Read before taking the lock; host and port come from the parameters, while the login
        // uses this row's tenant, user and password.
        MSPInfo msp = mspService.getMSP();
        if (msp == null) {
            throw new MSPHandshakeException("no MSP console is linked");
        }
        synchronized (lock) {
            // The old socket is closed first; its reader then finds socket no longer pointing at
            // it and leaves the new connection's fields alone.
            closeSocket();
            tenantDisabled = false;
            mspServerSocketRestart = false;
            // Created unconnected so that the connect below can carry a timeout.
            SSLSocket newSocket = (SSLSocket) createSslContext().getSocketFactory().createSocket();
            try {
                newSocket.connect(new InetSocketAddress(host, listeningPort), CONNECT_TIMEOUT);
                // Zero means reads block without limit, so the reader waits on the console for as
                // long as the connection stays open.
                newSocket.setSoTimeout(0);
                // An explicit handshake makes an untrusted console certificate fail here, inside
                // the IOException handler, rather than on the first write.
                newSocket.startHandshake();
                out = new ObjectOutputStream(new BufferedOutputStream(newSocket.getOutputStream()));
                // Flushing sends the object stream header at once; an ObjectInputStream on the
                // other end cannot be constructed until the header arrives.
                out.flush();
            } catch (IOException e) {
                // socket is not assigned on failure, so the service stays without a connection.
                newSocket.close();
                throw new MSPHandshakeException(e);
            }
            socket = newSocket;
            // A new session id per socket, set before the reader starts so that calls on this
            // connection see it.
            userSessionId = UUID.randomUUID().toString();
            startReader(newSocket);
        }
        // Login runs outside the lock because LoginCallHandler.getOut and the answers to incoming
        // calls need the lock while the login waits up to a minute.
        LoginResponse response = login(msp);
        // A missing answer counts as a refusal: the socket is closed, connected becomes false, and
        // the message shows the result or null.
        if (response == null || response.getResult() != LoginResponse.RESULT.OK) {
            closeSocket();
            connected = false;
            throw new MSPHandshakeException("login refused: " + (response == null ? null : response.getResult()));
        }
        // connected turns true only here, after an OK login.
        connected = true;
        alerter.l7info("services.st.msp.connected", host, listeningPort);
    }

    /**
     * Closes the connection. Returns true when it is closed (also when none was open).
     */
    public boolean disconnect(Alerter alerter, SettingsService settingsService) {
        // Always returns true; connected becomes false even when nothing was open, so isConnected
        // stops returning null.
        closeSocket();
        connected = false;
        alerter.l7info("services.st.msp.disconnected");
        return true;
    }

    /**
     * Starts the sending side of the connection.
     */
    public void setupConnectionThread() {
        shutdown = false;
        // start acts only once, so repeated calls start no second sending thread.
        proxyModule.start();
    }

    /**
     * Starts the thread that reconnects a lost connection to the linked console.
     */
    public void setupCheckConnectThread() {
        shutdown = false;
        synchronized (lock) {
            // A loop that is still alive is kept; after shutdown the field is null, so a new loop
            // starts.
            if (checkThread != null && checkThread.isAlive()) {
                return;
            }
            checkThread = new Thread(this::checkLoop, "st-msp-check-connection");
            checkThread.setDaemon(true);
            checkThread.start();
        }
    }

    public void shutdown() {
        // The flag is set first so that a check already past its sleep sees it; then the socket is
        // closed and the sleeping thread interrupted.
        shutdown = true;
        closeSocket();
        synchronized (lock) {
            if (checkThread != null) {
                checkThread.interrupt();
                checkThread = null;
            }
        }
    }

    private void checkLoop() {
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Sleeps before every check; an interrupt ends the loop.
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            // && binds tighter than ||, so with connected true and no restart request the check is
            // skipped. connected null or false, or a restart request, leads to a reconnect unless
            // shutdown is set or the tenant is disabled.
            if (shutdown || tenantDisabled || Boolean.TRUE.equals(connected) && !mspServerSocketRestart) {
                continue;
            }
            try {
                // The row is read as the master system user because this thread runs with no user
                // of its own.
                MSPInfo msp = new RunAsClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        return (T) mspService.getMSP();
                    }
                }.runAsMasterSystemNoException();
                // Reconnects only when a console is linked, its credentials are not flagged as
                // changed, and a listening port was stored; the default of -1 counts as none.
                if (msp != null && !Boolean.TRUE.equals(msp.getIsUserCredentialChanged()) && msp.getListeningPort() > 0) {
                    addConnection(msp.getHost(), msp.getListeningPort(), alerter, settingsService);
                }
            } catch (Throwable t) {
                connected = false;
                alerter.l7warn("services.st.msp.reconnect.failed", t.getMessage());
            }
        }
    }

    private LoginResponse login(MSPInfo msp) throws Exception {
        // The login carries the tenant uuid, the console-given stUuid, this installation's short
        // product version, and the stored user and password.
        LoginRequest loginRequest = new LoginRequest(msp.getUuid(), msp.getStUuid(), LoginRequest.CLIENT_TYPE.SINGLE_TENANT_DIRECTOR,
                msp.getUsername(), msp.getPassword(), VersionService.getProductVersion().getShortVersion());
        RemoteCall call = new RemoteCall().setAction("LOGIN").setMethod("login").setParameters(loginRequest).setTenantUuid(msp.getUuid());
        LoginCallHandler handler = new LoginCallHandler(call);
        // The handler runs on its own thread; join waits at most LOGIN_TIMEOUT plus one second.
        handler.start();
        handler.join(LOGIN_TIMEOUT + 1_000L);
        Object response = handler.getResponse();
        // A throwable stored as the response is wrapped as a handshake failure; null passes
        // through to addConnection, which treats it as a refusal.
        if (response instanceof Throwable t) {
            throw new MSPHandshakeException(t);
        }
        return (LoginResponse) response;
    }

    private void startReader(SSLSocket readerSocket) {
        // The thread captures its own socket, not the field, so it keeps working on the connection
        // it was started for.
        readerThread = new Thread(() -> readLoop(readerSocket), "st-msp-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void readLoop(SSLSocket readerSocket) {
        // The socket's identity hash names this connection to the proxy module, both when parts
        // arrive and when the connection closes.
        String connectionIdentifier = String.valueOf(System.identityHashCode(readerSocket));
        String host = readerSocket.getInetAddress() == null ? null : readerSocket.getInetAddress().getHostAddress();
        // Constructing the stream reads the console's stream header, so the thread first waits for
        // it.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(readerSocket.getInputStream()))) {
            while (!readerSocket.isClosed()) {
                Object read;
                try {
                    read = in.readObject();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Objects of any other type are read and dropped.
                if (read instanceof IncomingObject part) {
                    proxyModule.receive(part, host, connectionIdentifier);
                }
            }
        } catch (EOFException | SocketException e) {
            // closed by the console or by us
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Runs on every exit; the fields are cleared only while they still belong to this
            // thread's socket, so a newer connection is kept.
            proxyModule.connectionClosed(connectionIdentifier);
            synchronized (lock) {
                if (socket == readerSocket) {
                    socket = null;
                    out = null;
                    connected = false;
                }
            }
        }
    }

    /**
     * Does nothing when no socket is open, leaving connected unchanged; the reader thread notices
     * the close and ends by itself.
     */
    private void closeSocket() {
        synchronized (lock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
                socket = null;
                out = null;
                connected = false;
            }
        }
    }

    /**
     * A TLS context that trusts only the console certificate stored when the link was saved.
     */
    private static SSLContext createSslContext() throws Exception {
        Path certificatePath = Paths.get(MSP_CERTIFICATE_PATH);
        // Without the stored certificate, no connection is attempted.
        if (!Files.exists(certificatePath)) {
            throw new MSPHandshakeException("no MSP console certificate stored");
        }
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty trust store, to which only the certificates from the
        // file are added.
        trustStore.load(null, null);
        try (InputStream in = new FileInputStream(certificatePath.toFile())) {
            int i = 0;
            // Every certificate in the file is stored, under msp-0, msp-1 and so on.
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trustStore.setCertificateEntry("msp-" + i++, certificate);
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // No key managers are given, so this side presents no client certificate.
        context.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        return context;
    }

    /**
     * Runs a call of the console against the local API bean serving the call's action and returns
     * the result, as the master system user.
     */
    private Object execute(RemoteCall call) throws Throwable {
        // The action is matched against type simple names in RemotingApiAction annotations; no
        // match throws IllegalArgumentException, which goes back as an error answer.
        Object bean = findApiBean(call.getAction());
        if (bean == null) {
            throw new IllegalArgumentException("unknown action " + call.getAction());
        }
        Gson gson = SocketUtils.getSharedGsonInstance();
        JsonElement parametersJson = gson.toJsonTree(call.getParameters());
        // Parameters that do not serialize to a JSON array count as none, so only methods without
        // parameters can match.
        JsonArray parameters = parametersJson != null && parametersJson.isJsonArray() ? parametersJson.getAsJsonArray() : new JsonArray();
        Method target = null;
        // The first public method with the call's name and parameter count is taken; getMethods
        // has no defined order, so among overloads with equal counts the pick is arbitrary.
        for (Method method : AopUtils.getTargetClass(bean).getMethods()) {
            if (method.getName().equals(call.getMethod()) && method.getParameterCount() == parameters.size()) {
                target = method;
                break;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("unknown method " + call.getAction() + "." + call.getMethod());
        }
        Object[] arguments = new Object[parameters.size()];
        for (int i = 0; i < arguments.length; i++) {
            // Each argument is read as its declared generic type, so a call with ["x", 2] on
            // m(String, int) yields "x" and 2.
            arguments[i] = gson.fromJson(parameters.get(i), target.getGenericParameterTypes()[i]);
        }
        // Looked up again on the bean's runtime class, which may be a proxy, so the invocation
        // goes through the bean rather than straight to its target class.
        final Method method = bean.getClass().getMethod(target.getName(), target.getParameterTypes());
        try {
            return new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) method.invoke(bean, arguments);
                }
            }.runAsMasterSystem();
        } catch (InvocationTargetException e) {
            // Unwrapped so that the method's own exception and message reach the error answer.
            throw e.getCause();
        }
    }

    private Object findApiBean(String action) {
        // The first bean whose annotation lists a matching simple name wins; the search runs again
        // for every call.
        for (Object bean : applicationContext.getBeansWithAnnotation(RemotingApiAction.class).values()) {
            RemotingApiAction annotation = AopUtils.getTargetClass(bean).getAnnotation(RemotingApiAction.class);
            if (annotation != null) {
                for (Class<?> api : annotation.value()) {
                    if (api.getSimpleName().equals(action)) {
                        return bean;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The message exchange of the connection: the console's calls are executed and answered.
     */
    private class StandaloneProxyModule extends ProxyModule {

        private volatile boolean started;

        /**
         * The started flag keeps setupThread from being called a second time.
         */
        void start() {
            if (!started) {
                started = true;
                setupThread("services.st.msp.thread.sending");
            }
        }

        @Override
        public void warn(String key, Object... arguments) {
            alerter.l7warn(key, arguments);
        }

        @Override
        public void info(String key, Object... arguments) {
            alerter.l7info(key, arguments);
        }

        @Override
        public void errorException(Throwable t) {
            alerter.error(t);
        }

        @Override
        protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
            List<IncomingObject> answer;
            try {
                // The call is read from the first part only, decompressed when that part is
                // flagged as compressed, and parsed as UTF-8 JSON.
                IncomingObject first = request.getParts().getFirst();
                byte[] payload = first.isCompressed() ? MessagePartBlockUtils.fromCompressedBlocks(first.getData())
                        : MessagePartBlockUtils.fromBlocks(first.getData());
                RemoteCall call = SocketUtils.getSharedGsonInstance().fromJson(new String(payload, StandardCharsets.UTF_8), RemoteCall.class);
                Object result = StandaloneSocketConnectionService.this.execute(call);
                // A null result is answered with the text null, so an answer is always sent.
                answer = OutgoingMessageUtils.toOutgoingParts(result == null ? "null" : result, true, false, null);
            } catch (Throwable t) {
                alerter.error(t);
                // Any failure is answered with its message text and the error flag on the first
                // part; a missing message becomes the text null.
                answer = OutgoingMessageUtils.toOutgoingParts(String.valueOf(t.getMessage()), true, false, null);
                answer.getFirst().setError(true);
            }
            ObjectOutputStream target;
            synchronized (lock) {
                // out is taken under lock when the answer is ready, so the answer goes to the
                // connection open at that moment.
                target = out;
            }
            // The request's message id is reused so the answer is tied to its call.
            putMessageToOutgoingQueue(null, new OutgoingMessage().setMessageId(request.getMessageId()).setTargetStream(target)
                    .setParts(answer));
        }
    }

    /**
     * The login call to the console, answered with a LoginResponse.
     */
    private class LoginCallHandler extends SendingMessageCallHandler {

        LoginCallHandler(RemoteCall call) {
            // Expects a LoginResponse for the LOGIN action within LOGIN_TIMEOUT.
            super(call, LoginResponse.class, "LOGIN", LOGIN_TIMEOUT);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <P extends ProxyModule> P getProxyModule() {
            return (P) proxyModule;
        }

        @Override
        protected ObjectOutputStream getOut() {
            // Read under lock; it is null while no connection is open.
            synchronized (lock) {
                return out;
            }
        }

        @Override
        protected void logException(Throwable throwable) {
            alerter.error(throwable);
        }

        @Override
        protected void logRequestDuration(long threadId, long duration, String actionMethod) {
            alerter.l7info("services.st.msp.request.duration", actionMethod, duration);
        }

        /**
         * Left empty, so the outgoing login bytes are not logged.
         */
        @Override
        protected void logOutgoingMessage(byte[] bytes, String messageId) {
        }
    }
}
