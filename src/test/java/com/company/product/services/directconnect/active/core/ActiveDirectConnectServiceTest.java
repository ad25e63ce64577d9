/*
 * Walks one active direct connect from installer to removal through beans of the running program,
 * with ProgramInside.system running each service call as the system. The test first writes an
 * installer with placeholders into the package storage, prepares it and checks the values filled
 * in. It then points the listening-port setting at a free port and opens the listener through its
 * private initSocket method. A TLS client from dialIn announces itself, and after each step poll
 * re-reads the host until it exists or reaches the expected state. Cleanup stops the listener and
 * removes the host.
 */
package com.company.product.services.directconnect.active.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.nakivo.proxy.connection.AcceptResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * Behind the licence check of ActiveDirectConnectFacade: the pre-configured installer is prepared from the
 * installer in the package storage (a stand-in with the maker's placeholders), and a transporter installed from it
 * dials in to the listener (opened as the program opens it in production mode; outside it the emulator stands in):
 * it waits for acceptance, a wrong password is refused, the right one accepts and discovers it, the keep-alive pass
 * pings it, and it becomes inaccessible when its connection ends.
 */
class ActiveDirectConnectServiceTest {

    @Test
    void transporterDialsInWithThePreparedInstallersSettings() throws Exception {
        TransporterService transporterService = ProgramInside.bean(TransporterService.class);
        TransporterHostService hosts = ProgramInside.bean(TransporterHostService.class);
        // nanoTime keeps the password different on each run.
        String password = "dc-" + System.nanoTime();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }

        Path storage = ProgramInside.bean(PackageStorageService.class).getStorageFolder().toPath();
        Files.createDirectories(storage);
        // Each placeholder sits between percent signs; the empty last element ends the file with a
        // newline.
        Files.writeString(storage.resolve("active-transporter-linux-x86-64.sh"), String.join("\n", "#!/bin/sh",
                "ENABLE=%ENABLE%", "HOST=%" + "#".repeat(253) + "%", "PORT=%DC_DIRECTOR_PORT%", "PASSWORD=%" + "#".repeat(64) + "%",
                "TENANT=%" + "#".repeat(36) + "%", "FINGERPRINT=%" + "#".repeat(96) + "%", ""));
        String tenant = ProgramInside.system(MultitenancyInfoService::getTenantIdentifier);
        // The prepare request carries the same address, port and password the transporter uses
        // later; the prepared installer is read back as a file.
        String installer = Files.readString(ProgramInside.system(() -> transporterService.getActiveDirectConnectInstaller(
                transporterService.prepareActiveDirectConnectInstallerForDownload(new PrepareActiveDirectConnectInstallerForDownloadRequest()
                        .setEnable("true").setIpAddress("127.0.0.1").setPort(port).setActiveDcAppPassword(password)))).toPath());
        // The installer and the hello line carry the password as Base64 of its UTF-8 bytes, e.g.
        // dc-1 becomes ZGMtMQ==.
        String encoded = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
        // The check requires a space after the address, so the filled-in host field keeps padding
        // after the value; the password is expected in single quotes.
        assertTrue(installer.contains("ENABLE=true") && installer.contains("HOST=127.0.0.1 ") && installer.contains("PORT=" + port)
                && installer.contains("PASSWORD='" + encoded + "'") && installer.contains("TENANT=" + tenant), installer);
        // The fingerprint written must equal the certificate service's current fingerprint.
        assertTrue(installer.contains("FINGERPRINT=" + ProgramInside.bean(ActiveDirectConnectCertificateService.class).getFingerprint()));

        ActiveDirectConnectServerSocketService listener = ProgramInside.bean(ActiveDirectConnectServerSocketService.class);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        ProgramInside.system(() -> {
            // The port is set before the socket opens, so the listener binds the free port found
            // above.
            settings.setValue("system.active.direct.connect.listening.port", String.valueOf(port));
            return null;
        });
        // initSocket is private, so it is reached by reflection, with the MANUAL start reason.
        Method open = ActiveDirectConnectServerSocketService.class.getDeclaredMethod("initSocket", ActiveDirectConnectServerSocketService.START_REASON.class);
        open.setAccessible(true);
        open.invoke(listener, ActiveDirectConnectServerSocketService.START_REASON.MANUAL);
        String uuid = UUID.randomUUID().toString();
        try (Socket transporter = dialIn(port)) {
            // Auto-flush sends the line at once: HELLO, the transporter UUID, the tenant and the
            // encoded password, separated by spaces.
            new PrintWriter(transporter.getOutputStream(), true, StandardCharsets.UTF_8).println("HELLO " + uuid + " " + tenant + " " + encoded);
            // A null state waits only for the host to exist; a newly announced host is expected to
            // be pending and of active type.
            TransporterHost th = poll(() -> hosts.getByUuid(uuid), null);
            assertEquals(TransporterHost.DIRECT_CONNECT_STATUS.PENDING, th.getDirectConnectStatus());
            assertEquals(TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE, th.getDirectConnectType());

            ActiveDirectConnectService service = ProgramInside.bean(ActiveDirectConnectService.class);
            // The wrong password is refused, and the host can still be accepted with the right
            // one.
            assertEquals(AcceptResult.WRONG_PASSWORD, ProgramInside.system(() -> service.accept(th.getId(), "wrong")));
            assertEquals(AcceptResult.ACCEPTED, ProgramInside.system(() -> service.accept(th.getId(), password)));
            // After acceptance the host must reach OK with status NONE.
            TransporterHost discovered = poll(() -> hosts.getByUuid(uuid), Stateful.STATE.OK);
            assertEquals(TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED, discovered.getDirectConnectStatus());

            // the keep-alive pass (every minute) pings the connected transporter
            listener.keepConnectionAliveAndStatistics();
            // The keep-alive pass above is called directly instead of waiting a minute; the 5 s
            // timeout makes a missing PING fail the read instead of blocking it.
            transporter.setSoTimeout(5_000);
            assertEquals("PING", new BufferedReader(new InputStreamReader(transporter.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
        // Closing the transporter socket at the end of the try must make the host inaccessible.
        TransporterHost gone = poll(() -> hosts.getByUuid(uuid), Stateful.STATE.INACCESSIBLE);
        // The listener is stopped and the host removed so the program is left without them; the
        // final check proves the removal.
        listener.stopServer(ActiveDirectConnectServerSocketService.STOP_REASON.MANUAL);
        ProgramInside.system(() -> {
            transporterService.remove(new RemoveTransporterRequest().setInstance(gone));
            return null;
        });
        assertNull(ProgramInside.system(() -> hosts.getByUuid(uuid)));
    }

    /**
     * Re-reads the host every 200 ms for up to 20 s, each read run as the system. With state null,
     * any existing host ends the wait; otherwise its state must equal state and its status must be
     * NONE. On timeout the error names the wanted state and the last one seen.
     */
    private static TransporterHost poll(ProgramInside.Work<TransporterHost> read, Stateful.STATE state) throws Exception {
        TransporterHost th = null;
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            th = ProgramInside.system(read);
            if (th != null && (state == null || (state == th.getStateInfo().getState()
                    && th.getStateInfo().getStatus() == com.company.product.services.transporter.transporterHost.model.StateInfo.STATUS.NONE))) {
                return th;
            }
        }
        throw new AssertionError("not reached: " + state + ", " + (th == null ? null : th.getStateInfo().getState()));
    }

    /**
     * Opens a TLS 1.2 client socket to the listener at port on loopback.
     */
    private static Socket dialIn(int port) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return tls.getSocketFactory().createSocket("127.0.0.1", port);
    }
}
