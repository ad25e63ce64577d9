/*
 * Manages the one TLS listening socket that active direct-connect clients connect to, along with a
 * task that runs every minute to keep connections alive and gather statistics. startServer opens
 * the socket only in production mode and queues the task; outside production it runs an emulator
 * instead. stopServer removes the task and closes the socket, and restartServer runs stop and then
 * start. The socket and the schedule id are shared state guarded by the instance lock of the
 * synchronized methods. processOnCertificateChanged sends a new certificate fingerprint to the
 * connected clients of each enabled tenant, waits for each to confirm, then restarts the server.
 */
package com.company.product.services.directconnect.active.socket;

import com.company.product.PlatformConstants;
import com.company.product.emulation.plugin.universal.transporter.ActiveDirectConnectEmulator;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectCertificateService;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.directconnect.active.core.operation.DisconnectedActiveDirectConnectOperation;
import com.company.product.services.directconnect.active.core.operation.IncomingActiveDirectConnectOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.ActiveProxyServerSocket;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectServerSocketService {

    /**
     * Start and stop reasons are only written into log messages; they do not change what the
     * methods do.
     */
    public enum START_REASON {MANUAL, TENANT_ENABLED, LICENSE_CHANGED, CERT_CHANGED, SYSTEM_IMPORTED}

    public enum STOP_REASON {MANUAL, TENANT_DISABLED, LICENSE_CHANGED, CERT_CHANGED, APP_STOPPED, SYSTEM_IMPORTED}

    /**
     * Null while no real socket is open; start, stop, tenant stop and certificate handling all
     * treat null as "not running".
     */
    private ActiveProxyServerSocket serverSocket;

    /**
     * Id of the queued keep-alive schedule, created anew on each start so that stopServer removes
     * that exact task.
     */
    private String SCHEDULE_UUID = null;

    /**
     * Period of the keep-alive schedule, in minutes.
     */
    private static final int STATS_MINUTE = 1;

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private IncomingActiveDirectConnectOperation incomingActiveDirectConnectOperation;

    @Autowired
    private ActiveDirectConnectService activeDirectConnectService;

    @Autowired
    private ActiveDirectConnectCertificateService activeDirectConnectCertificateService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private DisconnectedActiveDirectConnectOperation disconnectActiveDirectConnectOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    public synchronized void startServer(START_REASON startFrom) {
        try {
            // The thrown exception is caught below and only reported through the alerter, so a
            // second start returns without an error to the caller.
            if (serverSocket != null) {
                throw new Exception(Lang.get("service.active.dc.listener.already.started"));
            }
            // Outside production mode no socket is opened, so serverSocket stays null and the
            // emulator is started further down.
            if (VersionService.isProductionMode()) {
                initSocket(startFrom);
            }

            SCHEDULE_UUID = UUID.randomUUID().toString();
            final String scheduleName = "Keep active transporter alive and statistics";
            final Schedule schedule = Schedule.createPeriodical(SCHEDULE_UUID, scheduleName, ScheduleConstants.EveryType.MINUTE, STATS_MINUTE, null)
                    .beSilent();
            // The task reads serverSocket each time it runs, so once the socket is cleared each
            // later run does nothing.
            taskExecutorService.queueUnique(scheduleName, BasicAccountInfo.createSystem(), schedule,
                    (TaskClosure) taskContext -> keepConnectionAliveAndStatistics());

            if (!VersionService.isProductionMode()) {
                ActiveDirectConnectEmulator.runEmulator(this);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Loads the key store, builds key and trust managers from it and opens the socket on the
     * configured port; any failure is logged and leaves serverSocket null.
     */
    private synchronized void initSocket(START_REASON startFrom) {
        try {
            final boolean usingApr = WebUtils.isUsingApr();
            // With APR a separate proxy key store is generated first and then loaded; without it
            // the first entry of the platform key store list is used.
            String keyStorePath = usingApr ? "tomcat/cert/.msp_active_proxy_keystore" : PlatformConstants.CERT_KEYSTORE[0];

            if (usingApr) {
                activeDirectConnectCertificateService.generateKeyStore(true);
            }

            final File keyStoreFile = new File(keyStorePath);

            int port = settingsService.getIntegerValue("system.active.direct.connect.listening.port");
            alerter.l7info("service.active.dc.listener.start", String.valueOf(port), startFrom, usingApr, keyStorePath);
            // The same key store supplies both the key managers and the trust managers for TLS.
            final KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                ks.load(in, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            }
            activeDirectConnectCertificateService.printKeyStoreInfo(ks);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            tmf.init(ks);

            SSLContext sslContext = SSLContext
                    .getInstance("TLSv1.2");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            Logger loggerDirectConnect = LoggingServiceImpl.getLoggerByName("DirectConnect");

            // If the wrapper cannot be built, the failure is logged and the socket still starts,
            // with a null logger wrapper.
            LoggerWrapper loggerWrapper = null;
            try {
                loggerWrapper = new LoggerWrapper(loggerDirectConnect, "DirectConnect", "i18n/messages");
            } catch (Throwable t) {
                alerter.l7info("service.active.dc.listener.i18l.failed", Utils.getDescription(t));
                alerter.error(t);
            }
            // Debug mode is off when the setting is not present.
            final boolean debugModeEnabled = settingsService.getBooleanValue("system.debug.mode.enabled", false);
            setupDebugMode(debugModeEnabled);
            // Incoming connections and disconnections are handed to the two operation beans
            // through the handlers they return.
            serverSocket = ActiveProxyServerSocket
                    .start(port, "TLSv1.2", kmf, tmf,
                            loggerWrapper, GlobalSettingsService.isDebugMode(), incomingActiveDirectConnectOperation.handleIncomingConnection(),
                            disconnectActiveDirectConnectOperation.handleDisconnected());
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.start.failed", Utils.getDescription(t));
            alerter.error(t);
        }
    }

    /**
     * Does nothing when no socket is open; if the schedule cannot be removed, the error is logged
     * and the socket is still closed.
     */
    public synchronized void stopServer(STOP_REASON stopReason) {
        try {
            if (serverSocket == null) {
                return;
            }
            alerter.l7info("service.active.dc.listener.stop", stopReason);

            if (SCHEDULE_UUID != null) {
                try {
                    // The task is removed as the master system account, because the task was
                    // queued under a system account.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            taskExecutorService.removeTask(SCHEDULE_UUID);
                            return null;
                        }
                    }.runAsMasterSystem();
                    alerter.l7info("service.active.dc.listener.stop.removed.ping.schedule", stopReason);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                // The id is cleared even if removal failed, so a later stop does not try the same
                // id again.
                SCHEDULE_UUID = null;
            }

            serverSocket.stopServer();
            // Clearing the field is what lets a later startServer get past its already-started
            // check.
            serverSocket = null;
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.stop.failed", stopReason);
            alerter.error(t);
        }
    }

    /**
     * Disconnects the socket client registered under the tenant id and leaves the socket and other
     * clients running; a stopped server or an empty tenant id is ignored.
     */
    public synchronized void stopByTenant(@NN String tid, STOP_REASON stopReason) {
        try {
            if (serverSocket == null || StringUtils.isEmpty(tid)) {
                return;
            }
            alerter.l7info("service.active.dc.listener.stop.tenant", tid, stopReason);
            serverSocket.stopClient(tid);
            alerter.l7info("service.active.dc.listener.stop.tenant.stopped", tid, stopReason);
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.stop.tenant.failed", tid, stopReason);
            alerter.error(t);
        }
    }

    /**
     * Looks up the client through a static method of the socket class, without using this
     * service's serverSocket field.
     */
    public ActiveProxyClient getClient(String clientId) throws Exception{
        return ActiveProxyServerSocket.getClient(clientId);
    }

    /**
     * Not synchronized; copying the field into a local means the null check and the call use the
     * same reference even if stopServer clears the field in between.
     */
    public void keepConnectionAliveAndStatistics() {
        final ActiveProxyServerSocket socket = serverSocket;
        if (socket != null) {
            socket.keepConnectionAliveAndStatistics();
        }
    }

    /**
     * Not synchronized, so the per-client waits below do not hold the instance lock; only the
     * final restartServer takes it.
     */
    public void processOnCertificateChanged(){
        try{
            if (serverSocket == null){
                return;
            }

            alerter.l7info("service.active.dc.cert.changed.processing");

            final boolean isUsingApr = WebUtils.isUsingApr();
            if (isUsingApr){
                activeDirectConnectCertificateService.generateKeyStore(true);
            }
            final String newFingerprint = CertificateUtils.getFingerPrint(activeDirectConnectCertificateService.getSslCertificate());
            alerter.l7info("service.active.dc.cert.changed.new.fingerprint", newFingerprint);

            final Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
            // Each tenant is checked again with isEnabled before its transporters are contacted,
            // and disabled ones are skipped.
            for (String tid : enabledTenants.keySet()) {
                
                if (!MultitenancyInfoService.isEnabled(tid)){
                    continue;
                }

                List<TransporterHost> activeList = activeDirectConnectService.getTenantActiveTransporters(tid);

                for (TransporterHost transporterHost : activeList) {
                    // Clients are found by the transporter's runtime UUID; a transporter with no
                    // connected client is skipped.
                    final ActiveProxyClient client = getClient(transporterHost.getRuntimeInfo().getUuid());
                    if (client != null) {
                        try {
                            client.doUpdateFingerprint(newFingerprint);
                            // Checks every 100 ms for confirmation and stops after the 601st sleep
                            // (about 60 seconds per client); a timeout logs the same update
                            // message as a confirmation.
                            int count = 0;
                            final int maxAttempts = 600;
                            final int wait = 100;
                            do {
                                Thread.sleep(wait);
                                if (client.isCertificateUpdated()) {
                                    break;
                                }
                                if (++count > maxAttempts) {
                                    break;
                                }
                            } while (true);

                            alerter.l7info("service.active.dc.cert.changed.update.fingerprint", client.getClientId(), tid);
                        } catch (Throwable t) {
                            // A failure for one client is reported and the loop goes on to the
                            // next client.
                            alerter.l7info("service.active.dc.cert.changed.update.fingerprint.failed", client.getClientId(), tid, Utils.getDescription(t));
                            alerter.error(t);
                        }
                    }
                }
            }
            // Runs only after every client has been sent the fingerprint, so that initSocket
            // reloads the key store for the new socket.
            restartServer(STOP_REASON.CERT_CHANGED, START_REASON.CERT_CHANGED);
        } catch (Throwable t){
            alerter.l7info("service.active.dc.cert.changed.process.failed", Utils.getDescription(t));
            alerter.error(t);
        }
    }

    /**
     * Stop and start run under one lock so that no other start or stop can come between them; the
     * nested synchronized calls re-enter the same lock.
     */
    public synchronized void restartServer(STOP_REASON stopReason, START_REASON startReason) {
        stopServer(stopReason);
        startServer(startReason);
    }
    
    /**
     * Sets the socket library's debug flag, and always turns off org.apache.mina logging, whatever
     * the flag is.
     */
    public void setupDebugMode(boolean isDebugMode){
        ActiveProxyServerSocket.setDebugMode(isDebugMode);
        Configurator.setLevel("org.apache.mina", Level.OFF);
    }
}
