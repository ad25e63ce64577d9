/*
 * Two programs are linked. The standalone runs inside the test JVM (ProgramInside.context); the
 * MSP is a second process started with MspProgram.main in multi-tenant mode, listening on a free
 * port. Order matters: the MSP is registered and signed in, then its log is polled for the READY
 * line carrying the remote tenant's uuid. Only after that does the standalone get the certificate,
 * connect, save the MSP info and certificate file and open the socket link. The check that a call
 * on the MSP for that tenant is answered with the standalone's setting value, then the disconnect,
 * come last. The finally block stops the MSP and undoes the standalone's link, saved MSP and
 * certificate file.
 */
package com.company.product.services.msp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.bootstrap.WebContextInitializer;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.operations.DiscoverTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantOperation;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.certificate.CertificateUtils;

/**
 * The standalone installation (the program inside the test JVM) links to an MSP console (a second program, in
 * multi-tenant mode) as the console's add-MSP steps do behind their licence check: connectAndGetCertificate, connect,
 * then the MSP's description and certificate are saved and the socket link opened to the MSP's listening port, where
 * the MSP (listening as its licensed start would have it) signs the standalone in as its remote tenant. A call made on
 * the MSP console for that tenant is answered by the standalone over the link; after the standalone disconnects, the
 * MSP has no connection to the tenant.
 */
class MspLinkTest {

    /**
     * These credentials are given to the remote-tenant user inside MspProgram and used by the
     * standalone to connect, so both sides must use the same constants.
     */
    private static final String TENANT_USER = "msp-remote-user";
    private static final String TENANT_PASSWORD = "Remote-Pass-123";
    /**
     * Printed by MspProgram with the tenant uuid and searched for in the MSP's log.
     */
    private static final String READY = "MSP remote tenant ready: ";

    @Test
    void standaloneLinksProxiesACallAndDisconnects() throws Exception {
        ApplicationContext st = ProgramInside.context();
        Properties install = new Properties();
        // Multi-tenant mode is what makes the second program an MSP.
        install.setProperty("product.multitenant.mode", "true");
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath().getParent(), "msp-program");
        // The chosen free port reaches MspProgram as a system property, which setUp stores as the
        // MSP's listening-port setting.
        RunningProgram msp = RunningProgram.startAnother(dir, MspProgram.class, install, "-Dmsp.listening.port=" + freePort());
        StandaloneSocketConnectionService link = st.getBean(StandaloneSocketConnectionService.class);
        Alerter<?> alerter = st.getBean("AlerterMSPConnection", Alerter.class);
        SettingsService settings = st.getBean("SettingsService", SettingsService.class);
        try {
            // Each argument is a JSON literal, hence the quotes; the last one is null.
            String[] register = {"\"MSP Admin\"", "\"" + RunningProgram.USER + "\"", "\"admin@company-example.com\"",
                    "\"" + RunningProgram.PASSWORD + "\"", "null"};
            msp.rpc("RegistrationManagement", "register", register);
            // Signs in to the MSP for the rpc calls made on it below.
            msp.signIn();
            // Blocks for up to 180 seconds until the set-up thread has printed the tenant uuid.
            String tid = waitFor(msp.log(), Pattern.compile(READY + "(\\S+)"));

            // StandaloneFacade.connectAndGetCertificate, then connect
            MspConnectRequest request = new MspConnectRequest().setHost("127.0.0.1").setPort(msp.port())
                    .setUsername(TENANT_USER).setPassword(TENANT_PASSWORD);
            // The builder is closed by try-with-resources after the single call made with it.
            try (ExtDirectAdaptorBuilder adaptor = MspUtils.getAdaptorBuilder("127.0.0.1", msp.port(), 5000, 120000)) {
                CheckRemoteTenantAuthorizationResponseDto certificate = adaptor.build(MultitenancyManagement.class)
                        .connectAndGetCertificate(new CheckRemoteTenantAuthorizationRequest().setUsername(TENANT_USER)
                                .setPassword(TENANT_PASSWORD).setProductVersion(VersionService.getProductVersion().getShortVersion()));
                // The connection and the certificate step must both succeed; the result and reason
                // become the failure message.
                assertTrue(certificate.isOK() && certificate.isGetCertificateOK(), certificate.getResult() + " " + certificate.getReason());
            }
            CheckRemoteTenantAuthorizationResponseDto connect = MspUtils.checkRemoteAuthorization(request);
            assertTrue(connect.isOK(), connect.getResult() + " " + connect.getReason());

            // StandaloneFacade.saveMspInfo and addConnection, with the sending thread the licensed start sets up
            try (ExtDirectAdaptorBuilder adaptor = MspUtils.getAdaptorBuilder("127.0.0.1", msp.port(), 5000, 120000)) {
                GetMspInfoResponse info = adaptor.build(MultitenancyManagement.class).getMspInfo(new CheckRemoteTenantAuthorizationRequest()
                        .setUsername(TENANT_USER).setPassword(TENANT_PASSWORD));
                // The MSP describes itself with the uuid printed for the remote tenant.
                assertEquals(tid, info.getMspInfo().getUuid());
                // The certificate is written to a relative path and deleted in the finally block.
                CertificateUtils.generateCertificateFile(info.getCertificate(), "tomcat/cert/msp.cert");
                // The saved MSP info keeps the host, ports and credentials that the link and the
                // clean-up read back later.
                st.getBean(MspService.class).saveMSP(new MSPInfo().setName(info.getMspInfo().getName()).setUuid(tid)
                        .setStUuid(info.getMspInfo().getStUuid()).setHost("127.0.0.1").setPort(msp.port())
                        .setListeningPort(info.getMspInfo().getListeningPort()).setUsername(TENANT_USER).setPassword(TENANT_PASSWORD)
                        .setIsUserCredentialChanged(false).setIsNewSSLCertificateInstalled(false));
            }
            // The sending thread is set up before addConnection, as the licensed start would set
            // it up.
            link.setupConnectionThread();
            // The listening port is got by checking authorization again with the MSP info just
            // saved.
            link.addConnection("127.0.0.1", MspUtils.checkRemoteAuthorization(st.getBean(MspService.class).getMSP()).getListeningPort(),
                    alerter, settings);
            // Compared with Boolean.TRUE, so a null answer fails too.
            assertEquals(Boolean.TRUE, link.isConnected());

            // a call of the MSP console for its remote tenant is answered by the standalone
            String key = "\"system.msp.console.listening.port\"";
            // The standalone's own value of the setting; the MSP's own value is the free port set
            // in setUp.
            String own = settings.getValue("system.msp.console.listening.port");
            String mspOwn = msp.rpc("SettingsManagement", "getValue", key);
            String proxied = msp.rpcOfTenant(tid, "SettingsManagement", "getValue", key);
            // The tenant call must return the standalone's value while the MSP's own call must
            // not, showing the answer came over the link.
            assertTrue(proxied.contains("\"result\":\"" + own + "\"") && !mspOwn.contains("\"result\":\"" + own + "\""), proxied + mspOwn);

            link.disconnect(alerter, settings);
            // Polls every 500 ms for up to 60 seconds until the MSP reports no connection to the
            // tenant.
            for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
                String after = msp.rpcOfTenant(tid, "SettingsManagement", "getValue", key);
                if (after.contains("no connection to remote tenant")) {
                    break;
                }
                assertTrue(System.currentTimeMillis() < end, after);
            }
        } finally {
            // Runs even on failure: the MSP process is stopped first, then the standalone's link,
            // saved MSP and certificate file are undone.
            msp.stop();
            link.disconnect(alerter, settings);
            st.getBean(MspService.class).removeMSP();
            Files.deleteIfExists(Path.of("tomcat/cert/msp.cert"));
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed on return, leaving the
        // port for the MSP.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String waitFor(Path log, Pattern line) throws Exception {
        // Rereads the whole log every 500 ms, returns the first captured group, and fails after
        // 180 seconds with the log as the message.
        for (long end = System.currentTimeMillis() + 180_000; ; Thread.sleep(500)) {
            Matcher m = line.matcher(Files.readString(log));
            if (m.find()) {
                return m.group(1);
            }
            assertTrue(System.currentTimeMillis() < end, Files.readString(log));
        }
    }

    /**
     * The MSP program: started from {@link Bootstrap}, then, as its licensed start and its console would, it listens
     * for remote tenants on the port given and holds a remote tenant with a user of the built-in remote-tenant role.
     */
    public static class MspProgram {

        public static void main(String[] args) throws Exception {
            // The set-up runs beside the program's start, because it waits for state that only the
            // start creates.
            Thread setUp = new Thread(() -> {
                try {
                    // Any failure is only printed, so the test ends by timing out in waitFor with
                    // the stack trace in the log.
                    System.out.println(READY + setUp());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }, "msp-test-set-up");
            // A daemon thread, so it never keeps the MSP's JVM alive on its own.
            setUp.setDaemon(true);
            setUp.start();
            // Runs the program's normal start on the main thread.
            Bootstrap.main(args);
        }

        private static String setUp() throws Exception {
            // Waits until the master tenant is enabled before touching the context.
            while (!MultitenancyInfoService.isMasterTenantEnabled()) {
                Thread.sleep(500);
            }
            ApplicationContext context = WebContextInitializer.getRootContext();
            GenericResolver gr = context.getBean(GenericResolver.class);
            // execute runs as the master system user through runAsMasterSystem.
            return new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // after the MSP's first credentials are set, which its registration sets only while it has no user
                    while (gr.getAll(User.class).stream().noneMatch(User::hasPassword)) {
                        Thread.sleep(500);
                    }
                    // Stores the port passed in on the command line as the MSP's listening port.
                    context.getBean("SettingsService", SettingsService.class).setValue("system.msp.console.listening.port",
                            System.getProperty("msp.listening.port"));
                    // what MspEventHandlingService.updateMspListeningState starts when the licence allows remote tenants
                    context.getBean(MspConnectionService.class).start();
                    // orElseThrow fails the set-up if the built-in remote-tenant role is absent.
                    Role role = gr.getAll(Role.class).stream().filter(r -> r.getType() == Role.TYPE.REMOTE_TENANT).findFirst().orElseThrow();
                    // ManageTenantOperation.createTenant records a remote tenant as this, behind its licence check
                    Tenant tenant = context.getBean(ManageTenantOperation.class).createTenant(new CreateTenantRequest().setName("st-remote"));
                    // The tenant is reattached, marked as a remote tenant with an empty
                    // RemoteTenantInfo, and saved again.
                    tenant = gr.save(gr.reattach(tenant).setType(Tenant.TYPE.REMOTE_TENANT).setRemoteTenantInfo(new RemoteTenantInfo()));
                    // Discovery as a remote tenant adds the user whose credentials the standalone
                    // uses to connect.
                    context.getBean(DiscoverTenantOperation.class).discover(new DiscoverTenantRequest().setTenant(tenant).setRemoteTenant(true)
                            .setUsers(List.of(new UserDto().setLogin(TENANT_USER).setEmail("remote@company-example.com")
                                    .setPassword(TENANT_PASSWORD).setRoleId(role.getId()))));
                    // Waits until the tenant is enabled and the MSP is listening, so READY is
                    // printed only when the standalone can connect.
                    while (!MultitenancyInfoService.isEnabled(tenant.getUuid()) || !RemoteTenantConnectionInfoService.isMSPListening()) {
                        Thread.sleep(500);
                    }
                    // The uuid is the text printed after READY and captured by waitFor.
                    return (T) tenant.getUuid();
                }
            }.runAsMasterSystem();
        }
    }
}
