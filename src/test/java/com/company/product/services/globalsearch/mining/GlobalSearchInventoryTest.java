/*
 * Builds one shared inventory the first time a test runs, then checks the console's global search
 * and discovery item list against it. inventory() creates a vCenter, a Hyper-V host and a NAS
 * item, and refreshes each so their children are discovered. It records the vCenter's VMs by name,
 * adds a recovery point linked to app-01 and saves two backup jobs through the JobManagement RPC.
 * Every test calls inventory() first; once vc is set, later calls return at once. search() and
 * items() send GlobalSearchManagement.search and flatten the hits to strings. list() pages
 * InventoryMiningManagement.getDiscoveryItemList.
 */
package com.company.product.services.globalsearch.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.flr.FileLevelRecoverySessionTest;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.services.inventory.mining.integration.postgresql.PostgreSqlInventoryMiningDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The global search and the discovery item list from the console, on an inventory added behind the licence checks of
 * the discovery facades: a vCenter (two hosts, three VMs, one in a backup job, one with recovery points), a Hyper-V
 * host and a NAS share in a job. The global search finds machines and hosts as protected or not, replicas, and a
 * share's details name its job; the discovery item list pages and searches the items of every hypervisor type.
 */
class GlobalSearchInventoryTest {

    /**
     * Prefix of every item name created here, fixed once per class load. The searches for it
     * therefore match only this inventory.
     */
    private static final String TAG = "gsi" + System.nanoTime();
    /**
     * inventory() sets this first; once it is non-null, any later inventory() call returns at
     * once.
     */
    private static VmwareDiscoveryItem vc;
    private static HypervDiscoveryItem hv;
    private static NasDiscoveryItem nas;
    /**
     * The share found on the NAS item; it is the source of the NAS job.
     */
    private static NasFileShare share;
    /** The vCenter's VMs' ids by name. */
    private static final Map<String, Long> vms = new HashMap<>();

    /**
     * Synchronized, so tests that run at the same time do not build the inventory twice.
     */
    private static synchronized void inventory() throws Exception {
        if (vc != null) {
            return;
        }
        VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
        vc = ProgramInside.system(() -> vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                .setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local").setPassword("secret")));
        ProgramInside.system(() -> {
            // Fully qualified because the VMware, Hyper-V and NAS packages each have a class
            // called RefreshDiscoveryItemRequest.
            vmware.refresh(new com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest(vc).setAfterChange(true));
            return null;
        });
        HypervDiscoveryService hyperv = ProgramInside.bean(HypervDiscoveryService.class);
        // Hyper-V host on port 5986. After its refresh, the search test expects the two VMs
        // TAG-hv-vm1 and TAG-hv-vm2.
        hv = ProgramInside.system(() -> hyperv.create(new CreateHypervDiscoveryItemRequest().setName(TAG + "-hv").setType(HypervDiscoveryItem.TYPE.HOST)
                .setHost(TAG + "-hv.lab.local").setUsername("LAB\\administrator").setPassword("secret").setPort(5986)));
        ProgramInside.system(() -> {
            hyperv.refresh(
                    new com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest().setDiscoveryItem(hv));
            return null;
        });
        // A remote transporter host on port 9443; the NAS item is created with it.
        DeployPhysicalTransporterRequest th = new DeployPhysicalTransporterRequest();
        th.setName(TAG + "-th");
        th.setHost(TAG + "-th");
        th.setPort(9443);
        th.setLocal(false);
        th.setPreventModification(false);
        th.setFirewalled(false);
        TransporterHost transporter = ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class).deploy(th).getTransporterHost());
        NasDiscoveryService nasService = ProgramInside.bean(NasDiscoveryService.class);
        nas = ProgramInside.system(() -> nasService.create(new CreateNasDiscoveryItemRequest().setName("//filer/" + TAG).setPath("//filer/" + TAG)
                .setConnectionType(NasDiscoveryItem.CONNECTION_TYPE.CIFS).setUsername("backup").setPassword("secret").setTransporterHost(transporter)));
        ProgramInside.system(() -> {
            nasService.refresh(
                    new com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest().setDiscoveryItem(nas));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Keeps only the VMs of this vCenter, so VMs with the same names under other vCenters do
        // not overwrite the ids.
        gr.read(() -> gr.getAll(VirtualMachine.class).stream().filter(vm -> vc.getId().equals(vm.getDiscoveryItem().getId()))
                .forEach(vm -> vms.put(vm.getName(), vm.getId())));
        // a replica: a VM with a recovery point
        ProgramInside.system(() -> gr.saveInNew(new Savepoint().setUuid(UUID.randomUUID().toString()).setName(TAG + "-rp").setType(Savepoint.TYPE.values()[0])
                .setVmwareVmSavepointId(vms.get("app-01"))));
        // Read after the NAS refresh, which fills in the item's share.
        share = ProgramInside.system(() -> ProgramInside.bean(NasFileShareService.class).getByDi(nas));
        // a job of web-01 and one of the share, to a repository
        FileLevelRecoverySessionTest.backup(TAG);
        // JSON tail of each job: the repository's vid as the target storage, followed by the
        // closing brace.
        String target = ",\"targetStorageVid\":\"" + InventoryTypeService.toVid(ProgramInside.system(() -> gr.getSingleByAttribute(BackupRepository.class, null,
                "name", TAG))) + "\"}";
        // Each string starts inside the job name and ends on its first source, whose array the
        // save call closes. The VM job's source is "VM-" plus web-01's id; the NAS job's source is
        // the share's vid.
        for (String job : new String[] {"-vmjob\",\"hvType\":\"VMWARE\",\"sources\":[\"VM-" + vms.get("web-01"),
                "-nasjob\",\"hvType\":\"NAS\",\"sources\":[\"" + InventoryTypeService.toVid(share)}) {
            String saved = RunningProgram.inside().rpc("JobManagement", "save", "{\"type\":\"BACKUP\",\"name\":\"" + TAG + job + "\"]" + target);
            // A saved job answers with a numeric result. Any other answer fails and shows the full
            // text.
            assertTrue(saved.matches(".*\"result\":\\d+.*"), saved);
        }
    }

    @Test
    void findsMachinesAndHostsAsTheirJobsSayAndReplicas() throws Exception {
        inventory();
        RunningProgram console = RunningProgram.inside();
        // a part of a name, in any case, in all categories
        assertTrue(search(console, "EB-0", null).contains("PROTECTED_ITEM:VM:" + vms.get("web-01")));
        // "b-01" matches both web-01 and db-01. db-01, which is in no job, appears as
        // UNPROTECTED_ITEM.
        assertTrue(search(console, "b-01", null).contains("UNPROTECTED_ITEM:VM:" + vms.get("db-01")));
        // Restricted to REPLICA and filtered to app-01's id, exactly one hit remains: the VM that
        // has the recovery point.
        assertEquals(List.of("REPLICA:VM:" + vms.get("app-01")), search(console, "app-0", "[\"REPLICA\"]").stream()
                .filter(f -> f.endsWith(":" + vms.get("app-01"))).toList());
        // Among unprotected items, compared by name and sorted by the TreeSet: the host and its
        // two VMs.
        assertEquals("[UNPROTECTED_ITEM:HYPERV_HOST:" + TAG + "-hv, UNPROTECTED_ITEM:HYPERV_VM:" + TAG + "-hv-vm1, UNPROTECTED_ITEM:HYPERV_VM:" + TAG
                + "-hv-vm2]", new TreeSet<>(search(console, TAG + "-hv", "[\"UNPROTECTED_ITEM\"]", "name")).toString());
        // With both categories allowed, at least one hit for "esxi-01" has the type VMWARE_ESX.
        assertTrue(search(console, "esxi-01", "[\"UNPROTECTED_ITEM\",\"PROTECTED_ITEM\"]").stream().anyMatch(f -> f.contains(":VMWARE_ESX:")));
        // An empty text returns an empty list rather than every item.
        assertEquals("[]", search(console, "", null).toString());
        assertEquals("[]", search(console, TAG + "-none", null).toString());
    }

    @Test
    void aFoundShareDetailsNameItsJob() throws Exception {
        inventory();
        RunningProgram console = RunningProgram.inside();
        // Among protected items, TAG finds only the share, which the NAS job covers.
        assertEquals(List.of("PROTECTED_ITEM:FILE_SHARE:" + share.getId()), search(console, TAG, "[\"PROTECTED_ITEM\"]"));
        // Details are requested by PROTECTED_ITEM and the share's vid. The raw answer must name
        // the NAS job and contain the share's path.
        String detail = console.rpc("GlobalSearchManagement", "getDetail", "\"PROTECTED_ITEM\"", "\"" + InventoryTypeService.toVid(share) + "\"", "null");
        assertTrue(detail.contains("\"name\":\"" + TAG + "-nasjob\"") && detail.contains(share.getPath()), detail);
    }

    @Test
    void listsDiscoveryItemsOfEveryTypePagedAndSearched() throws Exception {
        inventory();
        RunningProgram console = RunningProgram.inside();
        // First page of up to ten items, sorted by name in ascending order.
        JsonObject all = list(console, TAG, 0, 10);
        assertEquals(3, all.get("total").getAsLong(), all.toString());
        List<String> items = new ArrayList<>();
        for (JsonElement e : all.getAsJsonArray("list")) {
            items.add(e.getAsJsonObject().get("type").getAsString() + ":" + e.getAsJsonObject().get("name").getAsString());
        }
        // One item of each type, in name order. "//filer/..." sorts before "gsi..." because '/' is
        // below letters, and -hv sorts before -vc.
        assertEquals(List.of("NAS://filer/" + TAG, "HYPERV:" + TAG + "-hv", "VMWARE:" + TAG + "-vc"), items);
        // Upper-case text still matches. start 1 with count 1 returns only the second item, the
        // Hyper-V host, while total stays 3.
        JsonObject second = list(console, TAG.toUpperCase(), 1, 1);
        assertEquals(3, second.get("total").getAsLong(), second.toString());
        assertEquals(TAG + "-hv", second.getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString(), second.toString());
        assertEquals(1, second.getAsJsonArray("list").size());
        // Without a text every item counts, so the total is at least these three.
        assertTrue(list(console, null, 0, 100).get("total").getAsLong() >= 3);
    }

    @Test
    void aSearchOfSpacesListsInTheDaosAsItCounts() throws Exception {
        inventory();
        // the DAO the console's list uses, and the global search's
        InventoryMiningIntegration inventory = ProgramInside.bean(ExternalDatabaseService.class).isExternalDatabaseUsed()
                ? ProgramInside.bean(PostgreSqlInventoryMiningDao.class) : (InventoryMiningIntegration) ProgramInside.context().getBean("inventoryMiningDao");
        GlobalDataMiningDao global = ProgramInside.bean(GlobalDataMiningDao.class);
        // A text of three spaces, with a default filter.
        GetDiscoveryItemListRequest request = new GetDiscoveryItemListRequest().setSearchText("   ").setFilter(new DataFilter());
        // All categories, so the global count and list cover every kind of item.
        GetGlobalDataItemRequest globalRequest = new GetGlobalDataItemRequest().setCategories(List.of(GlobalSearchConstants.CATEGORY.values()))
                .setSearchText("   ").setFilter(new DataFilter());
        List<Long> counted = new ArrayList<>();
        List<Integer> listed = new ArrayList<>();
        // Counts and lists run inside one read. counted[0] and listed[0] come from the inventory
        // DAO, counted[1] and listed[1] from the global one.
        ProgramInside.bean(GenericResolver.class).read(() -> {
            counted.add(inventory.countDiscoveryItems(request));
            // The list call is given the count just taken.
            listed.add(inventory.getDiscoveryItems(request, counted.get(0)).size());
            counted.add(global.countItems(globalRequest));
            listed.add(global.getItems(globalRequest, counted.get(1)).size());
        });
        // For each DAO, the number of items listed must equal the number counted for the same
        // all-space text.
        assertEquals(counted.stream().map(Long::intValue).toList(), listed);
    }

    /**
     * Builds the request JSON by hand. A null text leaves searchText out entirely, and sort is
     * always by name, ascending.
     */
    private static JsonObject list(RunningProgram console, String text, int start, int count) throws Exception {
        String answer = console.rpc("InventoryMiningManagement", "getDiscoveryItemList", "{" + (text == null ? "" : "\"searchText\":\"" + text + "\",")
                + "\"filter\":{\"start\":" + start + ",\"count\":" + count + ",\"sort\":\"name\",\"sortAsc\":true}}");
        JsonObject result = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
        // A missing result fails and shows the whole answer.
        assertTrue(result != null, answer);
        return result;
    }

    /** category:type:id of each item found. */
    private static List<String> search(RunningProgram console, String text, String categories) throws Exception {
        // Same as the four-argument form, using the id field.
        return search(console, text, categories, "id");
    }

    /** category:type:(the field) of each item found. */
    private static List<String> search(RunningProgram console, String text, String categories, String field) throws Exception {
        List<String> found = new ArrayList<>();
        for (JsonElement e : items(console, text, categories)) {
            JsonObject item = e.getAsJsonObject();
            // Values are read with getAsString, so a numeric id becomes its digits.
            found.add(item.get("category").getAsString() + ":" + item.get("type").getAsString() + ":" + item.get(field).getAsString());
        }
        return found;
    }

    private static JsonArray items(RunningProgram console, String text, String categories) throws Exception {
        // The text goes into the JSON exactly as given. A null categories leaves that key out.
        String answer = console.rpc("GlobalSearchManagement", "search", "{\"searchText\":\"" + text + "\"" + (categories == null ? "" : ",\"categories\":"
                + categories) + "}");
        JsonObject result = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
        // A missing result fails and shows the whole answer.
        assertTrue(result != null, answer);
        return result.getAsJsonArray("list");
    }
}
