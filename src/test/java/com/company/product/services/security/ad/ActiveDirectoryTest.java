/*
 * Starts a slapd process loaded from the test resources, puts an LDAPS listener in front of it and
 * points the JVM's default TLS trust at the listener's own certificate. Six ordered tests then run
 * against the program started in this JVM, and they share state in that order. The domain saved
 * and synced in test 2 gives the group test 3 assigns a role to; test 4 deletes the user test 3
 * signed in, test 5 adds her back and deletes the group, and test 6 breaks the domain's password.
 * stopDirectory removes enabled domains and stops everything.
 */
package com.company.product.services.security.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.AdDomainServiceException;
import com.company.product.services.security.ad.addomain.core.call.AdDomainConnectionInfo;
import com.company.product.services.security.ad.addomain.core.call.SaveDomainRequest;
import com.company.product.services.security.ad.addomain.core.call.TestDomainRequest;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.InsideConsole;
import com.company.product.services.security.ad.adgroup.core.call.AssignRoleForADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DeleteADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DisableADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.core.ActiveDirectoryService;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.listener.ProxyRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Behind the AD-integration licence check: a domain is tested, saved and synchronized, and its user signs in,
 * against Debian's slapd holding a small directory (corp.ldif, with the AD attributes of ad.schema), started here in
 * its own folder under target on a free port. In front of it an LDAPS listener does what a domain controller does
 * with a {@code user@domain} bind name (finds the entry by userPrincipalName) and passes everything else to slapd.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveDirectoryTest {

    private static final String SLAPD = "/usr/sbin/slapd", DOMAIN = "corp.example", BASE = "dc=corp,dc=example";

    /**
     * The slapd daemon itself, which stays in the foreground because of -d; stopDirectory destroys
     * it.
     */
    private static Process slapd;
    /**
     * The first connection that reached slapd. It doubles as the readiness probe and as the
     * connection UpnBind searches with; after test 4 binds it as the root DN, it is also the
     * tests' write access to the directory.
     */
    private static LDAPConnection lookup;
    /**
     * The LDAPS front end that the program connects to as its domain controller.
     */
    private static LDAPListener listener;
    /**
     * The JVM's default TLS context from before startDirectory replaced it. It stays null if setup
     * failed earlier, and then nothing is restored.
     */
    private static SSLContext previousTls;
    /**
     * The host:port of the listener, passed as the domain controller in every request built by
     * request().
     */
    private static String dc;

    /**
     * Runs once before the ordered tests. A failure part way through leaves the static fields
     * partly set, which stopDirectory tolerates.
     */
    @BeforeAll
    static void startDirectory() throws Exception {
        // Fails the whole class up front when slapd is not at that path, instead of failing later
        // when the process starts.
        assertTrue(new File(SLAPD).canExecute(), "the Active Directory test needs Debian's slapd (package slapd) at " + SLAPD);
        // A fresh folder in the parent of the working directory holds the database, config, log
        // and keystore for this run.
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath().getParent(), "slapd");
        Files.createDirectory(dir.resolve("db"));
        for (String file : new String[] {"ad.schema", "corp.ldif"}) {
            // Resources are resolved relative to this class's package.
            Files.copy(ActiveDirectoryTest.class.getResourceAsStream(file), dir.resolve(file));
        }
        // A minimal config: the core schema plus the copied AD schema, one mdb database for BASE,
        // and a root DN whose password test 4 binds with.
        Files.writeString(dir.resolve("slapd.conf"), "include /etc/ldap/schema/core.schema\ninclude " + dir.resolve("ad.schema")
                + "\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\nsuffix \"" + BASE + "\"\nrootdn \"cn=admin," + BASE
                + "\"\nrootpw Root-Pass-1\ndirectory " + dir.resolve("db") + "\n");
        String conf = dir.resolve("slapd.conf").toString();
        // slapadd loads corp.ldif into the database offline, before slapd opens it; run fails the
        // setup if slapadd exits non-zero.
        run(dir, "/usr/sbin/slapadd", "-f", conf, "-l", dir.resolve("corp.ldif").toString());
        int port = freePort();
        // -d 0 keeps slapd in the foreground, so this Process is the server itself. It listens on
        // plain LDAP on loopback and writes its output to slapd.log for diagnosis.
        slapd = new ProcessBuilder(SLAPD, "-d", "0", "-f", conf, "-h", "ldap://127.0.0.1:" + port + "/").redirectErrorStream(true)
                .redirectOutput(dir.resolve("slapd.log").toFile()).start();
        // Polls every 200 ms for up to 60 seconds until a connection succeeds. A refused
        // connection just retries, while an exited slapd or the passed deadline fails the setup
        // with the log's path.
        for (long end = System.currentTimeMillis() + 60_000; lookup == null; Thread.sleep(200)) {
            assertTrue(slapd.isAlive() && System.currentTimeMillis() < end, "slapd did not start, see " + dir.resolve("slapd.log"));
            try {
                lookup = new LDAPConnection("127.0.0.1", port);
            } catch (LDAPException notYet) {
            }
        }
        run(dir, System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dc", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-keystore", "dc.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        File keystore = dir.resolve("dc.p12").toFile();
        // Port 0 lets the system pick the listener's port. Every connection is handled by a
        // UpnBind that wraps a proxy to slapd's plain port.
        LDAPListenerConfig config = new LDAPListenerConfig(0, new UpnBind(new ProxyRequestHandler(new SingleServerSet("127.0.0.1", port))));
        config.setListenAddress(InetAddress.getLoopbackAddress());
        // Serves TLS with the key stored under alias dc, so the listener speaks LDAPS while slapd
        // itself does not.
        config.setServerSocketFactory(new SSLUtil(new KeyStoreKeyManager(keystore, "changeit".toCharArray(), "PKCS12", "dc"),
                new TrustAllTrustManager()).createSSLServerSocketFactory());
        listener = new LDAPListener(config);
        listener.startListening();
        dc = "127.0.0.1:" + listener.getListenPort();
        // the program checks the domain controller's certificate against the JVM's default trust: trust ours for this run
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // The old default is kept before it is replaced, so stopDirectory can put it back.
        previousTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);
    }

    @AfterAll
    static void stopDirectory() throws Exception {
        // Removes each enabled domain the tests left behind, as the system, one domain per call.
        // The finally block still runs if this throws.
        try {
            for (ADDomain domain : ProgramInside.system(() -> ProgramInside.bean(ADDomainService.class).getDomainByStates(List.of(ADDomain.STATE.ENABLED)))) {
                ProgramInside.system(() -> {
                    ProgramInside.bean(ADDomainService.class).removeADDomains(List.of(domain));
                    return null;
                });
            }
        } finally {
            // Each resource is null-checked because startDirectory may have failed before creating
            // it. The TLS default goes back first, then the listener, the connection and slapd,
            // which is waited for until it exits.
            if (previousTls != null) {
                SSLContext.setDefault(previousTls);
            }
            if (listener != null) {
                listener.shutDown(true);
            }
            if (lookup != null) {
                lookup.close();
            }
            if (slapd != null) {
                slapd.destroy();
                slapd.waitFor();
            }
        }
    }

    @Test
    @Order(1)
    void testingADomainBindsWithTheServiceAccount() throws Exception {
        ADDomainService domains = ProgramInside.bean(ADDomainService.class);
        // The correct service-account password makes the test answer true. A wrong password, or an
        // integrated group the directory lacks, each throw with a message built from the localized
        // texts.
        assertTrue(domains.testDomain(request("Svc-Pass-1"), false));
        assertEquals(Lang.get("services.auth.ad.login.domain.invalid.credentials"),
                assertThrows(AdDomainServiceException.class, () -> domains.testDomain(request("wrong"), false)).getMessage());
        // The expected text carries the group name in lower case, though the request gave No Such
        // Group.
        assertEquals(Lang.get("services.auth.ad.login.groups.incorrect", "no such group"), assertThrows(AdDomainServiceException.class,
                () -> domains.testDomain(request("Svc-Pass-1").setIntegratedGroups("No Such Group"), false)).getMessage());
    }

    @Test
    @Order(2)
    void savedDomainSyncBringsItsIntegratedGroups() throws Exception {
        // Test, save and sync run inside one system call. The save reuses the connection info of
        // the request just tested and keeps only Backup Admins as the integrated group.
        ADDomain domain = ProgramInside.system(() -> {
            ADDomainService domains = ProgramInside.bean(ADDomainService.class);
            TestDomainRequest test = request("Svc-Pass-1");
            domains.testDomain(test, false);
            ADDomain saved = domains.saveDomain(new SaveDomainRequest().setConnectInfo(test.getConnectInfo()).setIntegratedGroups("Backup Admins")
                    .setRefreshInMinutes(60).setUseLdaps(false));
            ProgramInside.bean(ActiveDirectoryService.class).synchronizeActiveDirectory();
            return saved;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Groups are looked up by their domain. Exactly one must exist, with the name and SID from
        // the directory, joined as name, space, SID.
        List<ADGroup> groups = ProgramInside.system(() -> gr.getMultipleByAttribute(ADGroup.class, null, "adDomain", domain));
        assertEquals("Backup Admins S-1-5-21-10-20-30-1104", groups.stream().map(g -> g.getName() + " " + g.getSid()).collect(Collectors.joining(",")));
        // The domain is read again by id, so the state checked is the one the sync stored, not
        // that of the object saved before it.
        assertEquals(ADDomain.CONNECTION_STATE.CONNECTED, ProgramInside.system(() -> gr.get(ADDomain.class, domain.getId())).getConnectionState());
    }

    /**
     * The console lists the synchronized group without a role, and its user can't sign in; the role given (behind the
     * console's AD-integration licence check, which refuses it) lets the user sign in with it, a disabled group no longer.
     */
    @Test
    @Order(3)
    void adUserSignsInWithTheRoleOfItsGroup() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // A console session on the program inside this JVM; refused calls show up in its response
        // bodies rather than as HTTP errors.
        RunningProgram console = RunningProgram.inside();
        String listed = console.rpc("ADGroupManagement", "getListADGroups", "null");
        // The group from test 2 is listed as enabled with no users, before anyone has signed in.
        assertTrue(listed.contains("\"name\":\"Backup Admins\",\"state\":\"ENABLED\",\"numberUsers\":0,\"adDomainState\":\"ENABLED\""), listed);
        ADGroup group = ProgramInside.system(() -> gr.getSingleByAttribute(ADGroup.class, null, "name", "Backup Admins"));
        // While its group has no role, alice's correct password is still refused.
        assertTrue(signIn("Alice-Pass-1").contains("\"success\":false"));
        // Assigning role 1 through the console is refused by the licence check; the same
        // assignment then goes through the service as the system.
        assertTrue(console.rpc("ADGroupManagement", "assignRole", "1", "[" + group.getId() + "]").contains("AccessDeniedException"));
        ADGroupService groups = ProgramInside.bean(ADGroupService.class);
        ProgramInside.system(() -> {
            groups.assignRoleForADGroups(new AssignRoleForADGroupsRequest().setIds(new Long[] {group.getId()}).setRoleId(1L));
            return null;
        });
        assertTrue(signIn("wrong").contains("\"success\":false"));
        String signedIn = signIn("Alice-Pass-1");
        assertTrue(signedIn.contains("\"success\":true"), signedIn);
        // Signing in created a user whose login is the user principal name. Its role comes from
        // the group and its full name from the directory entry.
        User alice = ProgramInside.system(() -> gr.getSingleByAttribute(User.class, null, "login", "alice@" + DOMAIN));
        // The role is read from the reattached user inside a system call, while the full name is
        // read from the detached copy.
        assertEquals(1L, ProgramInside.system(() -> gr.reattach(alice).getRole().getId()));
        assertEquals("Alice Admin", alice.getFullName());
        listed = console.rpc("ADGroupManagement", "getListADGroups", "{\"state\":\"ENABLED\"}");
        // The filtered list now counts alice and shows role 1.
        assertTrue(listed.contains("\"name\":\"Backup Admins\",\"state\":\"ENABLED\",\"numberUsers\":1,\"roleId\":1"), listed);

        // The first pass disables the group and expects "success":false; the second enables it and
        // expects "success":true, because the boolean is written straight into the expected text.
        for (boolean enable : new boolean[] {false, true}) {
            ProgramInside.system(() -> {
                groups.disableADGroups(new DisableADGroupsRequest().setIds(new Long[] {group.getId()}).setEnable(enable));
                return null;
            });
            assertTrue(signIn("Alice-Pass-1").contains("\"success\":" + enable));
        }
    }

    @Test
    @Order(4)
    void syncRemovesAUserGoneFromTheDirectory() throws Exception {
        // Binding as the root DN gives the shared connection write access. From here on, UpnBind's
        // searches also run on it with that identity.
        lookup.bind("cn=admin," + BASE, "Root-Pass-1");
        lookup.delete("cn=Alice Admin," + BASE);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Alice still exists in the program until the next sync, and is gone after it.
        assertEquals(1, ProgramInside.system(() -> gr.getMultipleByAttribute(User.class, null, "login", "alice@" + DOMAIN)).size());
        ProgramInside.system(() -> {
            ProgramInside.bean(ActiveDirectoryService.class).synchronizeActiveDirectory();
            return null;
        });
        assertEquals(0, ProgramInside.system(() -> gr.getMultipleByAttribute(User.class, null, "login", "alice@" + DOMAIN)).size());
    }

    /** A removed group no longer lets its user (back in the directory) sign in. */
    @Test
    @Order(5)
    void removedGroupNoLongerSignsItsUserIn() throws Exception {
        // Puts alice back with the same DN, principal name, password and group membership, so the
        // group still in the program lets her sign in again until it is deleted.
        lookup.add("dn: cn=Alice Admin," + BASE, "objectClass: user", "cn: Alice Admin", "sAMAccountName: alice",
                "userPrincipalName: alice@" + DOMAIN, "userPassword: Alice-Pass-1", "displayName: Alice Admin",
                "memberOf: cn=Backup Admins," + BASE, "distinguishedName: cn=Alice Admin," + BASE,
                "objectSid:: AQUAAAAAAAUVAAAACgAAABQAAAAeAAAAUwQAAA==");
        assertTrue(signIn("Alice-Pass-1").contains("\"success\":true"));
        ADGroup group = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).getSingleByAttribute(ADGroup.class, null,
                "name", "Backup Admins"));
        ProgramInside.system(() -> {
            ProgramInside.bean(ADGroupService.class).deleteADGroups(new DeleteADGroupsRequest().setIds(new Long[] {group.getId()}));
            return null;
        });
        assertTrue(signIn("Alice-Pass-1").contains("\"success\":false"));
        // The deleted group also disappears from the console's list.
        assertFalse(RunningProgram.inside().rpc("ADGroupManagement", "getListADGroups", "null").contains("Backup Admins"));
    }

    /** A sync the domain controller refuses records why on the domain. */
    @Test
    @Order(6)
    void refusedSyncRecordsWhyOnTheDomain() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Stores a wrong service-account password on the enabled domain, so the next sync's bind
        // is refused.
        ADDomain domain = ProgramInside.system(() -> gr.save(gr.getSingleByAttribute(ADDomain.class, null, "domainName", DOMAIN,
                "state", ADDomain.STATE.ENABLED).setPassword("wrong")));
        ProgramInside.system(() -> {
            ProgramInside.bean(ActiveDirectoryService.class).synchronizeActiveDirectory();
            return null;
        });
        // The alert description wraps the same invalid-credentials text that testDomain gives in
        // test 1.
        assertEquals(Lang.get("services.ad.domain.connected.alert.description", Lang.get("services.auth.ad.login.domain.invalid.credentials")),
                ProgramInside.system(() -> gr.get(ADDomain.class, domain.getId())).getAlert().getDescription());
    }

    /** The console's sign-in of the domain's user alice (a new browser). */
    private static String signIn(String password) throws Exception {
        // A new InsideConsole each time, so every attempt starts without the cookies of an earlier
        // sign-in.
        return new InsideConsole().rpc("AuthenticationManagement", "login", "\"alice@" + DOMAIN + "\"", "\"" + password + "\"");
    }

    private static TestDomainRequest request(String password) {
        // The connection info names DOMAIN, the listener address and the service account
        // svc-backup. Callers may replace the integrated groups, since the setters return the
        // request.
        return new TestDomainRequest().setConnectInfo(new AdDomainConnectionInfo(null, DOMAIN, dc, "svc-backup", password, false))
                .setIntegratedGroups("Backup Admins");
    }

    private static void run(Path dir, String... command) throws Exception {
        // stderr is merged into stdout, and the output is read to its end before waitFor, so a
        // command with much output can't stall on a full pipe. A non-zero exit fails the test with
        // the command line and its output.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + out);
    }

    private static int freePort() throws Exception {
        // Binds port 0 to get a port from the system, and closes the socket before returning it so
        // slapd can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A domain controller's answer to a {@code user@domain} bind name: the entry with that userPrincipalName. */
    private static final class UpnBind extends LDAPListenerRequestHandler {
        /**
         * The per-connection handler of the proxy to slapd; every request this class does not
         * rewrite goes to it unchanged.
         */
        private final LDAPListenerRequestHandler slapd;

        UpnBind(LDAPListenerRequestHandler slapd) {
            this.slapd = slapd;
        }

        @Override
        public LDAPListenerRequestHandler newInstance(LDAPListenerClientConnection connection) throws LDAPException {
            // The listener calls this on the template handler once per client connection, so each
            // connection gets its own proxy instance, wrapped again.
            return new UpnBind(slapd.newInstance(connection));
        }

        @Override
        public void closeInstance() {
            slapd.closeInstance();
        }

        @Override
        public LDAPMessage processBindRequest(int id, BindRequestProtocolOp op, List<Control> controls) {
            String name = op.getBindDN();
            // Only simple binds whose name contains @ are rewritten; DN binds and other credential
            // types go to slapd as they are.
            if (name.contains("@") && op.getCredentialsType() == BindRequestProtocolOp.CRED_TYPE_SIMPLE) {
                try {
                    // Looks up the principal name on the shared slapd connection. searchForEntry
                    // throws if more than one entry matches, and that error becomes the bind
                    // result below.
                    SearchResultEntry entry = lookup.searchForEntry(BASE, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
                    if (entry == null) {
                        // If no entry matches, the bind is answered with INVALID_CREDENTIALS
                        // without reaching slapd.
                        return new LDAPMessage(id, new BindResponseProtocolOp(ResultCode.INVALID_CREDENTIALS_INT_VALUE, null, null, null, null));
                    }
                    op = new BindRequestProtocolOp(entry.getDN(), op.getSimplePassword().getValue());
                } catch (LDAPException e) {
                    return new LDAPMessage(id, new BindResponseProtocolOp(e.toLDAPResult()));
                }
            }
            return slapd.processBindRequest(id, op, controls);
        }

        @Override
        public LDAPMessage processSearchRequest(int id, SearchRequestProtocolOp op, List<Control> controls) {
            // This and the remaining operations are forwarded to slapd unchanged.
            return slapd.processSearchRequest(id, op, controls);
        }

        @Override
        public LDAPMessage processAddRequest(int id, AddRequestProtocolOp op, List<Control> controls) {
            return slapd.processAddRequest(id, op, controls);
        }

        @Override
        public LDAPMessage processCompareRequest(int id, CompareRequestProtocolOp op, List<Control> controls) {
            return slapd.processCompareRequest(id, op, controls);
        }

        @Override
        public LDAPMessage processDeleteRequest(int id, DeleteRequestProtocolOp op, List<Control> controls) {
            return slapd.processDeleteRequest(id, op, controls);
        }

        @Override
        public LDAPMessage processExtendedRequest(int id, ExtendedRequestProtocolOp op, List<Control> controls) {
            return slapd.processExtendedRequest(id, op, controls);
        }

        @Override
        public LDAPMessage processModifyRequest(int id, ModifyRequestProtocolOp op, List<Control> controls) {
            return slapd.processModifyRequest(id, op, controls);
        }

        @Override
        public LDAPMessage processModifyDNRequest(int id, ModifyDNRequestProtocolOp op, List<Control> controls) {
            return slapd.processModifyDNRequest(id, op, controls);
        }
    }
}
