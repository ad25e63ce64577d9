/*
 * Starts a second program in multi-tenant mode whose main is AssignedItemsProgram. That program's
 * set-up thread adds items and prints their VIDs on a READY line in the master log. Tests parse
 * that line with MultitenancyTest.find and paste the pieces into createTenant JSON. All tests
 * share the one program started in start and stopped in stop, and each makes its own tenants. A
 * second daemon thread waits for a trigger file, then runs tenant data collection and logs a
 * COLLECTED line per tenant, which the statistics test waits for. All waiting is polling through
 * MultitenancyTest.waitFor, capped at sixty seconds.
 */
package com.company.product.services.multitenancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.bootstrap.WebContextInitializer;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.core.operation.TenantDataCollectOperation;
import com.company.product.services.msptenantdata.core.operation.call.TenantDataCollectOperationRequest;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import intel.management.wsman.core.services.HypervService;

/**
 * In multi-tenant mode, with the program of {@link MultitenancyTest} (two transporters with a repository each)
 * and, added as its licensed console would add them, a direct-connect proxy, a vCenter (the vSphere stand-in) reached
 * through it, a physical machine with its agent and a Hyper-V host (the WS-Man stand-in). Given to a tenant, the
 * vCenter's copy names the tenant's copy of the proxy, the physical machine is in the tenant's inventory
 * with its transporter and the Hyper-V host with the five VMs given with it and its transporter (an inventory of
 * several kilobytes); the tenant's repository renamed by the master on the transporter the tenant holds is
 * accepted, moved to a transporter the tenant lacks it is refused with the program's text.
 * Once the MSP has collected its tenants' data (the collection a licence allows is run by the program as its
 * schedule would), the MSP console lists two tenants with their figures and storage, and the agenda of their jobs.
 */
class TenantAssignedItemsTest {

    /**
     * Shared by every test in the class; tenants made by one test remain while the others run.
     */
    private static RunningProgram p;

    @BeforeAll
    static void start() throws Exception {
        Properties install = new Properties();
        install.setProperty("product.multitenant.mode", "true");
        // The program's folder is made in the parent of the current working directory, beside the
        // module rather than inside it.
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath().getParent(), "mt-assigned");
        // The emulator folders point inside this program's own folder, so emulated transporters
        // and repositories do not mix with those of other programs.
        p = RunningProgram.startAnother(dir, AssignedItemsProgram.class, install,
                "-Dtransporter.emulator.folder=" + dir.resolve("transporters"), "-Drepository.emulator.folder=" + dir.resolve("repositories"));
        // Registration sets the master credentials that signIn then uses; the reply is not checked
        // here.
        p.rpc("RegistrationManagement", "register", "\"MSP Admin\"", "\"" + RunningProgram.USER + "\"", "\"admin@company-example.com\"",
                "\"" + RunningProgram.PASSWORD + "\"", "null");
        p.signIn();
    }

    @AfterAll
    static void stop() {
        p.stop();
    }

    @Test
    void aVcenterBehindAProxyNamesTheTenantsProxy() throws Exception {
        // The capture runs from proxy= to the end of the line, so it holds both the proxy JSON and
        // the vc=VID that follows it.
        String items = MultitenancyTest.find(ready(), "(proxy=.*)");
        // [^}]* keeps the match inside the proxy's braces, so the vid taken is the proxy's own.
        String proxyVid = MultitenancyTest.find(items, "proxy=\\{[^}]*\"vid\":\"([^\"]+)\"");
        // The tenant is given the proxy as a transporter and the VirtualCenter's vid under the
        // VMWARE inventories.
        String created = p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-proxy-tenant\",\"transporters\":["
                + MultitenancyTest.find(items, "proxy=(\\{[^}]*\\})") + "],\"inventory\":{\"inventories\":{\"VMWARE\":[{\"vid\":\""
                + MultitenancyTest.find(items, "vc=(\\S+)") + "\"}]}}}");
        String uuid = MultitenancyTest.find(created, "\"uuid\":\"([^\"]+)\"");
        // the tenant's copy of the vCenter's account moves from the master's proxy to the tenant's copy of it
        Path tenantLog = p.dir().resolve("data/logs/" + uuid + "/main.log");
        // Both the master log and the tenant's log are searched, the latter only once it exists. A
        // line counts when it has the inventories-update prefix and maps from proxyVid, but does
        // not end its list with proxyVid.
        MultitenancyTest.waitFor(() -> (Files.readString(log()) + (Files.exists(tenantLog) ? Files.readString(tenantLog) : "")).lines()
                .anyMatch(l -> l.contains("Mt update inventories dc: {[") && l.contains(" -> {" + proxyVid + " -> ") && !l.contains(proxyVid + "}]")));
    }

    @Test
    void aPhysicalMachineAndAHypervHostReachTheTenant() throws Exception {
        String ready = ready();
        // The hvvm list "a,b" becomes the children [{"vid":"a"},{"vid":"b"}] by replacing each
        // comma with the text that closes one entry and opens the next.
        String created = p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-pm-tenant\",\"users\":[{\"login\":\"mt-pm-admin\","
                + "\"email\":\"pa@company-example.com\",\"password\":\"Tenant-Pass-123\",\"roleId\":6}],\"inventory\":{\"inventories\":{"
                + "\"PHYSICAL\":[{\"vid\":\"" + MultitenancyTest.find(ready, "pm=(\\S+)") + "\"}],"
                + "\"HYPERV\":[{\"vid\":\"" + MultitenancyTest.find(ready, "hv=(\\S+)") + "\",\"children\":[{\"vid\":\""
                + MultitenancyTest.find(ready, "hvvm=(\\S+)").replace(",", "\"},{\"vid\":\"") + "\"}]}]}}}");
        String id = MultitenancyTest.find(created, "\"id\":(\\d+)");
        String uuid = MultitenancyTest.find(created, "\"uuid\":\"([^\"]+)\"");
        // the machine's and the host's transporters go with them
        MultitenancyTest.waitFor(() -> MultitenancyTest.assigned(p, id).matches("\\[(mt-pm.lab.local, mt-hv-t|mt-hv-t, mt-pm.lab.local)\\].*"));
        MultitenancyTest.waitFor(() -> p.rpc("TenantManagement", "getTenant", id).contains("\"enabled\":true"));
        // The master session is dropped so the tenant administrator can sign in; the finally block
        // restores it for the tests that follow.
        p.rpc("AuthenticationManagement", "logout");
        try {
            assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-pm-admin\"", "\"Tenant-Pass-123\"").contains("\"success\":true"));
            // rpcOfTenant sends the call on the tenant's own path, so the reply lists the tenant's
            // inventory, not the master's.
            String machines = p.rpcOfTenant(uuid, "PhysicalDiscovery", "getDiscoveryItems");
            assertTrue(machines.contains("\"mt-pm\""), machines);
            String hosts = p.rpcOfTenant(uuid, "HypervDiscovery", "getDiscoveryItems");
            JsonObject host = JsonParser.parseString(hosts).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("items").asList().stream()
                    .map(item -> item.getAsJsonObject()).filter(item -> "mt-hv".equals(item.get("name").getAsString())).findFirst().orElseThrow();
            // Host and VM counts are compared as one string, so a failure shows both; one host
            // with five VMs is expected.
            assertEquals("1 5", host.get("hostCount").getAsInt() + " " + host.get("vmCount").getAsInt(), hosts);
        } finally {
            p.rpc("AuthenticationManagement", "logout");
            p.signIn();
        }
    }

    @Test
    void anAssignedRepositoryMovedToATransporterTheTenantLacksIsRefused() throws Exception {
        String ready = MultitenancyTest.ready(p);
        String created = p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-repo-tenant\",\"transporters\":["
                + MultitenancyTest.find(ready, "t1=(\\S+)") + "],\"repositories\":[" + MultitenancyTest.find(ready, "r1=(\\S+)") + "]}");
        String id = MultitenancyTest.find(created, "\"id\":(\\d+)");
        String uuid = MultitenancyTest.find(created, "\"uuid\":\"([^\"]+)\"");
        // Waiting for the assignment first makes the two updates below act on a repository the
        // tenant already holds.
        MultitenancyTest.waitFor(() -> MultitenancyTest.assigned(p, id).equals("[mt-t1] [mt-r1]"));
        // renamed, it stays on the transporter the tenant holds
        String renamed = p.rpc("BackupManagement", "update", "{\"id\":" + MultitenancyTest.find(ready, "r1=\\{\"id\":(\\d+)")
                + ",\"name\":\"mt-r1-renamed\",\"type\":\"LOCAL\",\"path\":\"" + p.dir().resolve("data/mt-r1") + "\",\"transporterId\":"
                + MultitenancyTest.find(ready, "t1=\\{\"id\":(\\d+)") + ",\"dataStorageType\":\"FOREVER_INCREMENTAL\","
                + "\"compression\":\"FAST\",\"deduplication\":true,\"encryption\":false}");
        assertTrue(renamed.contains("\"result\":" + MultitenancyTest.find(ready, "r1=\\{\"id\":(\\d+)")), renamed);
        // The same repository is sent back under its old name but on t2, a transporter this tenant
        // was not given.
        String moved = p.rpc("BackupManagement", "update", "{\"id\":" + MultitenancyTest.find(ready, "r1=\\{\"id\":(\\d+)")
                + ",\"name\":\"mt-r1\",\"type\":\"LOCAL\",\"path\":\"" + p.dir().resolve("data/mt-r1") + "\",\"transporterId\":"
                + MultitenancyTest.find(ready, "t2=\\{\"id\":(\\d+)") + ",\"dataStorageType\":\"FOREVER_INCREMENTAL\","
                + "\"compression\":\"FAST\",\"deduplication\":true,\"encryption\":false}");
        assertTrue(moved.contains("Mt updated assigned repository invalid: " + uuid), moved);
    }

    @Test
    void theMspConsoleListsItsTenantsStatisticsAndAgenda() throws Exception {
        String ready = MultitenancyTest.ready(p);
        // Tenant A gets an administrator, t2 and r2; tenant B is made with nothing, so the console
        // has one tenant with storage and one without.
        String created = p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-stat-a\",\"users\":[{\"login\":\"mt-stat-admin\","
                + "\"email\":\"sa@company-example.com\",\"password\":\"Tenant-Pass-123\",\"roleId\":6}],\"transporters\":["
                + MultitenancyTest.find(ready, "t2=(\\S+)") + "],\"repositories\":[" + MultitenancyTest.find(ready, "r2=(\\S+)") + "]}");
        String a = MultitenancyTest.find(created, "\"uuid\":\"([^\"]+)\"");
        String idA = MultitenancyTest.find(created, "\"id\":(\\d+)");
        String createdB = p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-stat-b\"}");
        String b = MultitenancyTest.find(createdB, "\"uuid\":\"([^\"]+)\"");
        String idB = MultitenancyTest.find(createdB, "\"id\":(\\d+)");
        MultitenancyTest.waitFor(() -> MultitenancyTest.assigned(p, idA).equals("[mt-t2] [mt-r2]"));
        // the collection takes the enabled tenants only, and a new tenant is enabled once it is made
        for (String id : new String[] {idA, idB}) {
            MultitenancyTest.waitFor(() -> p.rpc("TenantManagement", "getTenant", id).contains("\"enabled\":true"));
        }
        // a job with a daily schedule in the first tenant, saved by its administrator
        p.rpc("AuthenticationManagement", "logout");
        try {
            assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-stat-admin\"", "\"Tenant-Pass-123\"").contains("\"success\":true"));
            // The job is saved on tenant A's path by its administrator, so it belongs to that
            // tenant.
            p.rpcOfTenant(a, "JobManagement", "save", "{\"name\":\"mt-stat-job\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[],"
                    + "\"schedules\":[{\"name\":\"daily\",\"type\":\"DAILY\",\"startTime\":\"02:30:00 AM\",\"timezone\":\"UTC\","
                    + "\"dayOfWeek\":127,\"enabled\":true}]}");
        } finally {
            p.rpc("AuthenticationManagement", "logout");
            p.signIn();
        }
        // Writing the empty trigger file under data starts collectWhenAsked, which looks for it
        // relative to the program's working directory.
        Files.writeString(p.dir().resolve("data/" + COLLECT), "");
        // The wait ends only once both tenants have been collected.
        MultitenancyTest.waitFor(() -> Files.readString(log()).contains(COLLECTED + a) && Files.readString(log()).contains(COLLECTED + b));

        // each tenant with its storage: the first has none of its own and room in the repository allocated to it
        Map<String, JsonObject> statistics = new HashMap<>();
        // Rows are keyed by tenantUuid, so tenants made by other tests in the same program do not
        // disturb the checks.
        JsonParser.parseString(p.rpc("TenantStatisticManagement", "getTenantStatistics")).getAsJsonObject().getAsJsonArray("result")
                .forEach(row -> statistics.put(row.getAsJsonObject().get("tenantUuid").getAsString(), row.getAsJsonObject()));
        for (String tenant : new String[] {a, b}) {
            assertEquals(0, statistics.get(tenant).get("usedStorageTenant").getAsLong(), String.valueOf(statistics.get(tenant)));
        }
        assertTrue(statistics.get(a).get("availableStorageAllocated").getAsLong() > 0, String.valueOf(statistics.get(a)));
        long now = System.currentTimeMillis();
        // The window is two days, 2*24*3600*1000 = 172,800,000 ms from now, long enough that the
        // daily 02:30 UTC schedule falls inside it at least once.
        String agenda = p.rpc("TenantAgendaManagement", "getTenantAgenda", String.valueOf(now), String.valueOf(now + 2 * 24 * 3600 * 1000L));
        assertTrue(agenda.contains("\"itemName\":\"mt-stat-job\"") && agenda.contains("\"tenantName\":\"mt-stat-a\""), agenda);
    }

    @Test
    void theMasterTenantMayNotOpenTheJobEditor() throws Exception {
        assertEquals(403, p.get("jobEditor").statusCode());
    }

    @Test
    void aTenantPathWithoutAPageLeadsToTheLogin() throws Exception {
        // The path is relative to the base p.get uses, so ../t/0 is a tenant path with no page
        // after it.
        HttpResponse<String> r = p.get("../t/0");
        assertEquals(302, r.statusCode(), r.body());
        // orElse("") makes a missing Location header fail the assertion rather than throw.
        assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/c/login"), String.valueOf(r.headers()));
    }

    private static Path log() {
        // Folder 0 holds the master's log; each tenant logs under its own uuid.
        return p.dir().resolve("data/logs/0/main.log");
    }

    /**
     * Set apart from MultitenancyTest's READY text, so both set-up lines can share the log and be
     * told apart.
     */
    private static final String READY = "MT assigned items: ";
    private static final String COLLECT = "mt-collect-now";
    private static final String COLLECTED = "MT collected tenant data: ";

    /**
     * Waits for the set-up line, then returns the first log line that contains it.
     */
    private static String ready() throws Exception {
        MultitenancyTest.waitFor(() -> Files.readString(log()).contains(READY));
        return Files.readString(log()).lines().filter(l -> l.contains(READY)).findFirst().orElseThrow();
    }

    /**
     * The program of {@link MultitenancyTest.TenantProgram} that also holds a direct-connect proxy (of the transporter
     * emulator), a vCenter account of the vSphere stand-in reached through it, a physical machine with its agent and
     * a Hyper-V host with a transporter on it: hv=VID hvvm=VID,... (the host's five VMs) pm=VID proxy={...} vc=VID (its vCenter).
     */
    public static class AssignedItemsProgram {

        /**
         * Two daemon threads are started before TenantProgram.main, which adds its own set-up
         * thread and then runs Bootstrap. Being daemons, they do not keep the process alive once
         * the program stops.
         */
        public static void main(String[] args) throws Exception {
            Thread setUp = new Thread(() -> {
                try {
                    // Polls until the master tenant is enabled, before any bean of the root
                    // context is used.
                    while (!MultitenancyInfoService.isMasterTenantEnabled()) {
                        Thread.sleep(500);
                    }
                    // The whole set-up runs as master system, and its result is printed after the
                    // READY text as one line.
                    System.out.println(READY + new RunAsClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() throws Exception {
                            return (T) add();
                        }
                    }.runAsMasterSystem());
                } catch (Throwable t) {
                    // On failure only the stack trace is printed; tests waiting for READY then
                    // time out.
                    t.printStackTrace();
                }
            }, "mt-assigned-set-up");
            setUp.setDaemon(true);
            setUp.start();
            Thread collect = new Thread(AssignedItemsProgram::collectWhenAsked, "mt-collect");
            collect.setDaemon(true);
            collect.start();
            MultitenancyTest.TenantProgram.main(args);
        }

        /**
         * Once the file mt-collect-now appears in the data folder, collects the data of every tenant as the MSP's
         * collection schedule does (the schedule runs with a licence only), and names each tenant collected.
         */
        private static void collectWhenAsked() {
            try {
                // A path relative to the program's working directory, polled every 500 ms.
                while (!Files.exists(Path.of(COLLECT))) {
                    Thread.sleep(500);
                }
                ApplicationContext context = WebContextInitializer.getRootContext();
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // Each collectable tenant is collected in the order the service sorts
                        // them, and the COLLECTED line is printed only after that tenant's run
                        // returns.
                        for (TenantDataCollectInfo info : context.getBean(MtDataCollectService.class).getSortedTenantDataCollectable()) {
                            context.getBean(TenantDataCollectOperation.class).run(TenantDataCollectOperationRequest.create(info, null));
                            System.out.println(COLLECTED + info.getUuid());
                        }
                        return null;
                    }
                }.runAsMasterSystem();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private static String add() throws Exception {
            ApplicationContext context = WebContextInitializer.getRootContext();
            GenericResolver gr = context.getBean(GenericResolver.class);
            // after mt-t1 and mt-t2, so that the proxy's vid differs from its copy's in a tenant that holds only it
            while (gr.<Integer>readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) Integer.valueOf(gr.getAll(TransporterHost.class).size());
                }
            }) < 2) {
                Thread.sleep(500);
            }
            TransporterHost proxy = context.getBean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName("mt-proxy").setHost("mt-proxy.emu").setPort(9446).setLocal(false)
                            .setLoadFactor(6)).getTransporterHost();
            // made a direct-connect proxy, as the transporter editor's update does
            gr.write(() -> gr.save(gr.get(TransporterHost.class, proxy.getId()).setIsProxyTransporter(true)));
            context.getBean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(proxy));
            VmwareDiscoveryService vmware = context.getBean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName("mt-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                    .setHost("mt-vc.lab.local").setUsername("administrator@vsphere.local").setPassword("secret")
                    .setProxyTransporterVid(InventoryTypeService.toVid(proxy)));
            // The discovery item is refreshed at once, so the VirtualCenter row exists before it
            // is looked up below.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            String[] vc = new String[1];
            // The VirtualCenter is found by its discoveryItem attribute; the array carries the vid
            // out of the read lambda.
            gr.read(() -> vc[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualCenter.class, null, "discoveryItem",
                    gr.get(VmwareDiscoveryItem.class, di.getId()))));
            PhysicalDiscoveryService physical = context.getBean(PhysicalDiscoveryService.class);
            PhysicalDiscoveryItem pdi = physical.create(new CreatePhysicalDiscoveryItemRequest().setName("mt-pm")
                    .setType(PhysicalDiscoveryItem.TYPE.LINUX).setHost("mt-pm.lab.local").setSshPort(22).setUsername("root")
                    .setPassword("secret").setUseExistingAgent(true));
            // Fully qualified because the RefreshDiscoveryItemRequest imported by simple name is
            // the VMware one.
            physical.refresh(
                    new com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest().setDiscoveryItem(pdi));
            String[] pm = new String[1];
            gr.read(() -> pm[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem",
                    gr.get(PhysicalDiscoveryItem.class, pdi.getId()))));
            HypervDiscoveryService hyperv = context.getBean(HypervDiscoveryService.class);
            HypervDiscoveryItem hdi = hyperv.create(new CreateHypervDiscoveryItemRequest().setName("mt-hv").setType(HypervDiscoveryItem.TYPE.HOST)
                    .setHost("mt-hv.lab.local").setUsername("LAB\\administrator").setPassword("secret").setPort(5986).setSkipHttpsListenerConfig(false));
            hyperv.refresh(
                    new com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest().setDiscoveryItem(hdi));
            // three more VMs on the host (as recoveries to it make them), five in all
            for (int vm = 3; vm <= 5; vm++) {
                HypervService.createVirtualMachine("mt-hv.lab.local", UUID.randomUUID().toString(), "mt-hv-vm" + vm, true, Map.of());
            }
            // A second refresh brings the VMs created above into the inventory.
            hyperv.refresh(
                    new com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest().setDiscoveryItem(hdi));
            String[] hv = new String[2];
            gr.read(() -> {
                // hv[0] is the host's vid and hv[1] its VMs' vids, sorted by name and joined with
                // commas, so the hvvm list comes out in a fixed order.
                HypervHost host = gr.getSingleByAttribute(HypervHost.class, null, HypervHost.COLUMN_DI, gr.get(HypervDiscoveryItem.class, hdi.getId()));
                hv[0] = InventoryTypeService.toVid(host);
                hv[1] = String.join(",", InventoryTypeService.toVidArray(gr.getSortedByName(
                        com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine.class, "host", host)));
            });
            // the host's transporter (the program deploys none itself), as a deployment leaves it
            TransporterHost hvt = context.getBean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName("mt-hv-t").setHost("mt-hv.lab.local").setPort(9446).setLocal(false)
                            .setLoadFactor(6)).getTransporterHost();
            // The transporter is made UNIVERSAL and tied to the HypervHost, whose id is recovered
            // from the vid found above.
            gr.write(() -> gr.save(gr.get(TransporterHost.class, hvt.getId()).setType(TransporterHost.TYPE.UNIVERSAL).setHypervDeploymentInfo(
                    new HypervDeploymentInfo().setHypervHosts(List.of(gr.get(HypervHost.class, InventoryTypeService.getIdFromVid(hv[0])))))));
            // Gives e.g. hv=H hvvm=V1,V2 pm=P proxy={"id":7,"vid":"X","type":"PHYSICAL"} vc=C; vc
            // must stay last, since the test's proxy=.* capture takes the rest of the line.
            return "hv=" + hv[0] + " hvvm=" + hv[1] + " pm=" + pm[0] + " proxy={\"id\":" + proxy.getId() + ",\"vid\":\"" + InventoryTypeService.toVid(proxy) + "\",\"type\":\"PHYSICAL\"} vc=" + vc[0];
        }
    }
}
