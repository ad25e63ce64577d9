/*
 * Drives the transporter management actions through RunningProgram.rpc, with JSON strings as
 * arguments and answers, against two emulated hosts that share a nanoTime tag and differ by the
 * "-p" and "-k" suffixes. Files in each emulator folder control it: KEY_FILE gives one host a
 * pre-shared key, and OFFLINE_FILE makes a host unreachable until it is deleted. The helper add
 * builds the add payload, list turns a filtered, name-sorted listing into a compact string that is
 * compared whole, and result unwraps the "result" member of an answer. The backup repository is
 * created in the system context after the console refuses it, so that canRemoveTransporter has an
 * item to block on.
 */
package com.company.product.services.transporter.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.util.version.VersionService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * From the console: two emulated transporters (one keyed) added by host and key (a wrong key refused), listed
 * (filtered by name and state), renamed, moved to another port, detected, pinged, counted in the status, found again
 * by a discover of all after their hosts were offline, checked for removal (the one a repository uses names it) and
 * removed; and the packages the server holds for download listed. The repository is made behind the licence check,
 * which refuses it through the console.
 */
class TransporterFacadeTest {

    /**
     * All transporter calls go to this action; only the repository creation uses BackupManagement.
     */
    private static final String ACTION = "TransporterManagement";

    @Test
    void transportersAreManagedFromTheConsole() throws Exception {
        RunningProgram p = RunningProgram.inside();
        String tag = "tf" + System.nanoTime();
        File plainHost = TransporterServiceEmulator.getTransporterEmulatorFolder(tag + "-p");
        File keyedHost = TransporterServiceEmulator.getTransporterEmulatorFolder(tag + "-k");
        Files.createDirectories(keyedHost.toPath());
        // The key file is written before any add, so the add with the wrong key is refused and the
        // one with the matching key succeeds.
        Files.writeString(keyedHost.toPath().resolve(TransporterServiceEmulator.KEY_FILE), "k3y");

        // The add answers with the new id as its result. That id string is then used both as an
        // rpc argument and inside the expected listings.
        String plain = result(p.rpc(ACTION, "addTransporter", add(tag + "-p", null))).getAsString();
        assertTrue(p.rpc(ACTION, "addTransporter", add(tag + "-k", "wrong")).contains("\"message\":\"Transporter reason pre shared key missing\""));
        String keyed = result(p.rpc(ACTION, "addTransporter", add(tag + "-k", "k3y"))).getAsString();
        // The keyed transporter is listed first because the listing is sorted by name and "-k"
        // sorts before "-p". Both transporters are OK on port 9446.
        assertEquals("[" + keyed + "," + tag + "-k,OK,9446, " + plain + "," + tag + "-p,OK,9446]", list(p, tag, ""));

        // The rename to "-k2" keeps the order, because "-k2" still sorts before "-p". The port is
        // changed by its own action, to 9447.
        p.rpc(ACTION, "updateTransporter", "{\"id\":" + keyed + ",\"name\":\"" + tag + "-k2\",\"preSharedKey\":\"$FAKE_PASSWORD$\"}");
        p.rpc(ACTION, "changeTransporterPort", keyed, "9447");
        assertEquals("[" + keyed + "," + tag + "-k2,OK,9447, " + plain + "," + tag + "-p,OK,9446]", list(p, tag, ""));
        // Detection addresses the host name "-k" together with the correct key, not the renamed
        // transporter.
        assertTrue(result(p.rpc(ACTION, "detectTransporterOnHost", "\"" + tag + "-k\"", "\"k3y\"")).getAsBoolean());
        // A reachable transporter pings with a JSON null result. After its host goes offline, the
        // same call returns HOST_UNREACHABLE.
        assertTrue(result(p.rpc(ACTION, "pingTransporter", keyed)).isJsonNull());
        // The check is at least 2, not exactly 2, because the status counts every transporter
        // known to the program, not only the two tagged ones.
        assertTrue(result(p.rpc(ACTION, "getTransporterStatus")).getAsJsonObject().get("transporterStatus").getAsJsonObject()
                .get("totalCount").getAsInt() >= 2);

        // Each transporter is discovered on its own once its host is offline. The listing then
        // adds a STATE filter and still finds both, now INACCESSIBLE with their ports unchanged.
        Files.writeString(plainHost.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE), "");
        Files.writeString(keyedHost.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE), "");
        p.rpc(ACTION, "discoverTransporter", plain);
        p.rpc(ACTION, "discoverTransporter", keyed);
        assertEquals("HOST_UNREACHABLE", result(p.rpc(ACTION, "pingTransporter", keyed)).getAsString());
        assertEquals("[" + keyed + "," + tag + "-k2,INACCESSIBLE,9447, " + plain + "," + tag + "-p,INACCESSIBLE,9446]",
                list(p, tag, ",{\"name\":\"STATE\",\"type\":\"EQ\",\"value\":\"INACCESSIBLE\"}"));
        // After the offline files are removed, a single discoverAllTransporters is enough to bring
        // both transporters back to OK.
        Files.delete(plainHost.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE));
        Files.delete(keyedHost.toPath().resolve(TransporterServiceEmulator.OFFLINE_FILE));
        p.rpc(ACTION, "discoverAllTransporters");
        assertEquals("[" + keyed + "," + tag + "-k2,OK,9447, " + plain + "," + tag + "-p,OK,9446]", list(p, tag, ""));

        // The storage folder is looked up in the system context. The three-byte content "ova" is
        // why the expected package info says size 3.
        File storage = ProgramInside.system(() -> ProgramInside.bean(PackageStorageService.class).getStorageFolder());
        Files.writeString(storage.toPath().resolve("transporter-ova-linux-x86-64.ova"), "ova");
        String packages = p.rpc(ACTION, "getPackagesInformation", "{\"packageType\":\"TRANSPORTER_OVA\"}");
        // The expected version is the product's short version. The second key maps type, OS,
        // architecture and form to the stored file name.
        assertTrue(packages.contains("\"packageNameToInfo\":{\"transporter-ova-linux-x86-64.ova\":{\"version\":\""
                + VersionService.getProductVersion().getShortVersion() + "\",\"size\":3}}")
                && packages.contains("\"TRANSPORTER_OVA/LINUX/x86_64/OVA\":\"transporter-ova-linux-x86-64.ova\""), packages);

        // Through the console the repository creation is answered with "Access Denied". The same
        // repository is then created directly on the plain transporter, so that transporter has
        // something in use.
        File folder = Files.createTempDirectory(tag).toFile();
        assertTrue(p.rpc("BackupManagement", "create", "{\"name\":\"" + tag + "-repo\",\"type\":\"LOCAL\",\"transporterId\":" + plain
                + ",\"path\":\"" + folder + "\"}").contains("\"message\":\"Access Denied\""));
        ProgramInside.system(() -> {
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            request.setTransporterId(Long.valueOf(plain)).setName(tag + "-repo").setType(BackupRepository.TYPE.LOCAL)
                    .setPath(folder.getPath()).setPreventModification(false);
            return ProgramInside.bean(BackupService.class).create(request);
        });
        // The plain transporter cannot be removed, and the check names the repository. The keyed
        // one has no blocking items and is removed, which leaves only the plain transporter in the
        // listing.
        String check = p.rpc(ACTION, "canRemoveTransporter", plain);
        assertTrue(check.contains("\"canProceed\":false") && check.contains(tag + "-repo"), check);
        assertTrue(p.rpc(ACTION, "canRemoveTransporter", keyed).contains("\"blockingItems\":[],\"canProceed\":true"));
        p.rpc(ACTION, "removeTransporter", keyed);
        assertEquals("[" + plain + "," + tag + "-p,OK,9446]", list(p, tag, ""));
    }

    /**
     * Builds the add payload with name and host both set to the given host and the other fields
     * fixed. A null key leaves the preSharedKey member out entirely.
     */
    private static String add(String host, String key) {
        return "{\"name\":\"" + host + "\",\"host\":\"" + host + "\",\"port\":9446,\"dataPortRangeStart\":9448,\"dataPortRangeEnd\":10000,"
                + "\"loadFactor\":6,\"loggingLevel\":\"AUTO\",\"local\":false,\"preventModification\":false,\"firewalled\":false"
                + (key == null ? "" : ",\"preSharedKey\":\"" + key + "\"") + "}";
    }

    /**
     * The transporters whose name starts with the tag and that meet the other criteria: id, name, state, port.
     */
    private static String list(RunningProgram p, String tag, String criteria) throws Exception {
        // criteria is spliced in as raw JSON after the name filter, so a non-empty value must
        // start with a comma. An empty string lists by name prefix alone.
        JsonArray items = result(p.rpc(ACTION, "listTransporters", "{\"filter\":{\"criteria\":[{\"name\":\"NAME\",\"type\":\"STARTS_WITH\",\"value\":\""
                + tag + "\"}" + criteria + "],\"sort\":\"NAME\"}}")).getAsJsonObject().get("items").getAsJsonArray();
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            JsonObject th = items.get(i).getAsJsonObject();
            // Each item is rendered as id,name,state,port, with ", " between items. For example,
            // ids 5 and 4 give "[5,tf1-k,OK,9446, 4,tf1-p,OK,9446]".
            s.append(i == 0 ? "" : ", ").append(th.get("id").getAsString()).append(',').append(th.get("name").getAsString()).append(',')
                    .append(th.get("state").getAsString()).append(',').append(th.get("port").getAsInt());
        }
        return s.append(']').toString();
    }

    /**
     * Fails the test with the whole answer as the message when it lacks "result", which is the
     * case for error answers. That is why the calls that expect errors check the raw string
     * instead of using this helper.
     */
    private static com.google.gson.JsonElement result(String answer) {
        JsonObject o = JsonParser.parseString(answer).getAsJsonObject();
        assertTrue(o.has("result"), answer);
        return o.get("result");
    }
}
