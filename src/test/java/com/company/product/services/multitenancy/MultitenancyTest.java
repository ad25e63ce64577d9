package com.company.product.services.multitenancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.bootstrap.WebContextInitializer;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A program installed in multi-tenant mode, set up by product registration: the registered admin
 * opens the MSP dashboard and the overview and configuration pages, which send the CRM and product usage bundles
 * when due (without a licence nothing leaves); then a tenant with its users is made, its administrator
 * signs in on the tenant's own path (its licence usage, which the MSP collects, is read there), the transporters
 * and repositories sent with it go to their assignment, the tenant is disabled and removed; a tenant asking for
 * licensed units is not made without a licence. The tenant editor shows each of two tenants with the
 * transporter and repository assigned to it (the program holds two of each, added as its licensed console would).
 */
class MultitenancyTest {

    @Test
    void registersThenManagesTenants() throws Exception {
        Properties install = new Properties();
        install.setProperty("product.multitenant.mode", "true");
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath().getParent(), "mt-program");
        RunningProgram p = RunningProgram.startAnother(dir, TenantProgram.class, install,
                "-Dtransporter.emulator.folder=" + dir.resolve("transporters"), "-Drepository.emulator.folder=" + dir.resolve("repositories"));

        // registration sets the first credentials, once
        String[] register = {"\"MSP Admin\"", "\"" + RunningProgram.USER + "\"", "\"admin@company-example.com\"",
                "\"" + RunningProgram.PASSWORD + "\"", "null"};
        assertTrue(p.rpc("RegistrationManagement", "register", register).contains("\"result\":null"));
        assertTrue(p.rpc("RegistrationManagement", "register", register).contains("already registered"));
        p.signIn();
        assertTrue(p.rpc("RegistrationManagement", "isReadyToSendCrmBundle", "false").contains("\"result\":true"));

        // the master tenant lands on the MSP dashboard; the job dashboard is not for it
        assertEquals(200, p.get("mt").statusCode());
        assertEquals(403, p.get("main").statusCode());
        assertEquals(200, p.get("overview").statusCode());
        assertEquals(200, p.get("configuration").statusCode());
        waitFor(() -> Files.readString(p.dir().resolve("data/logs/0/main.log")).contains("Product usage data is not collected"));
        // unlicensed: the CRM bundle was not sent, so it is still due until marked sent
        assertTrue(p.rpc("RegistrationManagement", "isReadyToSendCrmBundle", "false").contains("\"result\":true"));
        p.rpc("RegistrationManagement", "markSendCrmBundleCompleted", "false");
        assertTrue(p.rpc("RegistrationManagement", "isReadyToSendCrmBundle", "false").contains("\"result\":false"));

        // a tenant with an administrator (self-service administrator role) and a user without a role
        String created = p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-test-tenant\",\"email\":\"t@company-example.com\","
                + "\"users\":[{\"login\":\"mt-test-admin\",\"email\":\"ta@company-example.com\",\"password\":\"Tenant-Pass-123\",\"roleId\":6},"
                + "{\"login\":\"mt-test-norole\",\"email\":\"tn@company-example.com\",\"password\":\"Tenant-Pass-123\"}],"
                + "\"transporters\":[" + find(ready(p), "t1=(\\S+)") + "],\"repositories\":[" + find(ready(p), "r1=(\\S+)") + "]}");
        String id = find(created, "\"id\":(\\d+)");
        String uuid = find(created, "\"uuid\":\"([^\"]+)\"");
        waitFor(() -> p.rpc("TenantManagement", "getTenant", id).contains("\"enabled\":true"));
        // the editor shows the transporter and repository assigned to the tenant
        waitFor(() -> assigned(p, id).equals("[mt-t1] [mt-r1]"));
        assertTrue(p.rpc("TenantManagement", "getTenants", "null").contains(uuid));
        // the transporters and repositories of the editor reach their assignment
        waitFor(() -> Files.readString(p.dir().resolve("data/logs/0/main.log")).contains("Mt assigned transporter start: " + uuid)
                && Files.readString(p.dir().resolve("data/logs/0/main.log")).contains("Mt assigned repository start: " + uuid));

        p.rpc("AuthenticationManagement", "logout");
        assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-test-norole\"", "\"Tenant-Pass-123\"").contains("FAIL_NOT_CONFIGURED"));
        assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-test-admin\"", "\"Tenant-Pass-123\"")
                .contains("\"entryPoint\":\"/t/" + uuid + "/c/main\""));
        assertEquals(200, p.get("../t/" + uuid + "/c/main").statusCode());
        // the tenant's own log
        assertTrue(Files.size(p.dir().resolve("data/logs/" + uuid + "/main.log")) > 0);
        assertTrue(p.rpc("TenantManagement", "getTenants", "null").contains("\"type\":\"exception\""));
        // the licence usage the MSP collects of a tenant without allocated units
        String licence = p.rpc("TenantLicenseManagement", "collectTenantLicenseData");
        assertTrue(licence.contains("\"allocatedWorkloads\":0"), licence);
        p.rpc("AuthenticationManagement", "logout");
        p.signIn();

        p.rpc("TenantManagement", "setTenantsEnabled", "false", "[" + id + "]");
        waitFor(() -> p.rpc("TenantManagement", "getTenant", id).contains("\"enabled\":false"));
        assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-test-admin\"", "\"Tenant-Pass-123\"").contains("FAIL_TENANT_DISABLED"));
        p.signIn();

        // without a licence there are no units to allocate: the tenant is not made until it asks for none
        String unitsId = find(p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-test-units\",\"allocated\":5}"), "\"id\":(\\d+)");
        waitFor(() -> p.rpc("TenantEventManagement", "collectTenantEventData", "0", "500").contains("Mt low license units: mt-test-units"));
        assertTrue(p.rpc("TenantManagement", "getTenant", unitsId).contains("\"enabled\":false"));
        p.rpc("TenantManagement", "updateTenant", "{\"id\":" + unitsId + ",\"name\":\"mt-test-units\",\"allocated\":0,"
                + "\"transporters\":[" + find(ready(p), "t2=(\\S+)") + "],\"repositories\":[" + find(ready(p), "r2=(\\S+)") + "]}");
        waitFor(() -> p.rpc("TenantManagement", "getTenant", unitsId).contains("\"enabled\":true"));
        // the second tenant shows its own transporter and repository, not the first tenant's
        waitFor(() -> assigned(p, unitsId).equals("[mt-t2] [mt-r2]"));

        p.rpc("TenantManagement", "removeTenants", "true", "[" + id + "]");
        waitFor(() -> !p.rpc("TenantManagement", "getTenants", "null").contains(uuid));
        assertFalse(Files.exists(p.dir().resolve("data/logs/" + uuid)));
        assertFalse(p.rpc("AuthenticationManagement", "login", "\"mt-test-admin\"", "\"Tenant-Pass-123\"").contains("\"success\":true"));
    }

    /** The names of the transporters and repositories the editor shows for the tenant. */
    static String assigned(RunningProgram p, String id) throws Exception {
        JsonObject tenant = JsonParser.parseString(p.rpc("TenantManagement", "getTenant", id)).getAsJsonObject().getAsJsonObject("result");
        return Stream.of("transporters", "repositories").map(list -> tenant.get(list) == null || !tenant.get(list).isJsonArray() ? "null"
                : tenant.getAsJsonArray(list).asList().stream().map(e -> e.getAsJsonObject().get("name").getAsString()).toList().toString())
                .collect(Collectors.joining(" "));
    }

    private static final String READY = "MT test transporters and repositories: ";

    /** The line of the program's log naming the transporters and repositories it holds. */
    static String ready(RunningProgram p) throws Exception {
        Path log = p.dir().resolve("data/logs/0/main.log");
        waitFor(() -> Files.readString(log).contains(READY));
        return Files.readString(log).lines().filter(l -> l.contains(READY)).findFirst().orElseThrow();
    }

    /**
     * The program in multi-tenant mode, started from {@link Bootstrap}, holding two transporters (of the emulator) with a
     * local repository each, added as the licensed console would add them.
     */
    public static class TenantProgram {

        public static void main(String[] args) throws Exception {
            Thread setUp = new Thread(() -> {
                try {
                    while (!MultitenancyInfoService.isMasterTenantEnabled()) {
                        Thread.sleep(500);
                    }
                    System.out.println(READY + new RunAsClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() throws Exception {
                            return (T) (add(1) + " " + add(2));
                        }
                    }.runAsMasterSystem());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }, "mt-test-set-up");
            setUp.setDaemon(true);
            setUp.start();
            Bootstrap.main(args);
        }

        /** Transporter mt-tN with repository mt-rN, as the tenant editor sends them: tN=... rN=... */
        private static String add(int n) throws Exception {
            ApplicationContext context = WebContextInitializer.getRootContext();
            TransporterHost th = context.getBean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName("mt-t" + n).setHost("mt-t" + n + ".emu").setPort(9446).setLocal(false)
                            .setLoadFactor(6)).getTransporterHost();
            context.getBean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            request.setTransporterId(th.getId()).setName("mt-r" + n).setType(BackupRepository.TYPE.LOCAL)
                    .setPath(new File("mt-r" + n).getAbsolutePath()).setPreventModification(false);
            BackupRepository br = context.getBean(BackupService.class).create(request);
            context.getBean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(br));
            return "t" + n + "={\"id\":" + th.getId() + ",\"vid\":\"" + InventoryTypeService.toVid(th) + "\",\"type\":\"PHYSICAL\"} r" + n
                    + "={\"id\":" + br.getId() + ",\"action\":\"ADD\"}";
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; !check.ok(); Thread.sleep(500)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }
}
