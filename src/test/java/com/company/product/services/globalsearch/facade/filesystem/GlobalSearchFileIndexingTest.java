/*
 * Tests the console's file search end to end. backups() builds a local repository with two VMs,
 * each holding two recovery points, and discovers it. index() then writes a file index for every
 * recovery point: a writer session, a move into the archive and a savepoint record. The tests
 * reach the result only through search RPCs. finished() starts a search and polls its progress
 * until it reports finished. items() turns each hit into a "path name kind size" string, so whole
 * result lists compare as one string.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Global search from the console of the program started inside (backups with file indexing are input that only the
 * services behind the repository licence check can set up): two VMs backed up twice, each recovery point with its file
 * index written as a backup writes it; the console searches the indexes for a text, narrows by dates and backup, stops
 * a search and reads a found file's details.
 */
public class GlobalSearchFileIndexingTest {

    /**
     * Name of the console RPC facade that every search, progress, stop and detail call in this
     * class is sent to.
     */
    private static final String A = "GlobalSearchManagement";

    @Test
    void filesOfTheIndexesAreFoundNarrowedStoppedAndDetailed() throws Exception {
        // A name unique to the run. It is the repository name and the job name, and the prefix of
        // the VM and file names. Searching for it therefore matches this run's files.
        String name = "gsf" + System.nanoTime();
        // The list comes back sorted by name, so index 0 is the -vm1 object and index 1 is the
        // -vm2 object.
        List<BackupObject> vms = backups(name);
        DateTime newest = null;
        for (BackupObject bo : vms) {
            // Each VM has two recovery points, so four indexes are written in all. The read runs
            // in the system context.
            for (Savepoint sp : ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo))) {
                // The first VM gets a Windows-style tree: a folder, a .docx inside it and an
                // unrelated other.txt. The second gets a Unix-style folder and a .docx. Folders
                // pass a null size, which file() turns into a directory entry.
                index(name, bo, sp, bo == vms.get(0)
                        ? List.of(file("C:\\" + name + "-dir", null), file("C:\\" + name + "-dir\\" + name + ".docx", 42L), file("C:\\other.txt", 7L))
                        : List.of(file("/home/b", null), file("/home/b/" + name + ".docx", 42L)));
                // Keeps the latest creation time over all four points. The points are created one
                // and two days back, so this ends near now minus one day, at the one-day point of
                // the VM made last.
                newest = newest == null || sp.getCreated().isAfter(newest) ? sp.getCreated() : newest;
            }
        }
        // Console client; every check below goes through its RPC calls, not the services.
        RunningProgram c = RunningProgram.inside();

        // The upper-cased name still finds the lower-case paths. There are six hits: each of the
        // first VM's two indexes gives its folder and its .docx, since other.txt lacks the name.
        // Each of the second VM's indexes gives only its .docx, since /home/b lacks the name.
        JsonObject all = finished(c, "\"" + name.toUpperCase() + "\"");
        // Once finished, the processed counter has caught up with total.
        assertEquals(all.get("total").getAsInt(), all.get("processed").getAsInt());
        // total is only checked as a lower bound; the exact hits are compared through the list
        // below.
        assertTrue(all.get("total").getAsInt() >= 4, all.toString());
        // A folder's path is its parent (C:\) and its name is the last segment. Each hit appears
        // once per recovery point. The Unix paths come first, as '/' sorts before 'C'.
        assertEquals("[/home/b " + name + ".docx file 42, /home/b " + name + ".docx file 42, C:\\ " + name + "-dir folder, C:\\ " + name
                + "-dir folder, C:\\" + name + "-dir " + name + ".docx file 42, C:\\" + name + "-dir " + name + ".docx file 42]", items(all).toString());
        // The first hit is a .docx of the second VM, whose recovery points are named after the VM.
        JsonObject first = all.getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals(name + "-vm2", first.get("savepointName").getAsString());
        // file() gives every file the same fixed modified time in epoch milliseconds.
        assertEquals(1_700_000_000_000L, first.get("modified").getAsLong());
        // the date bounds keep the newest recovery point of each VM, the chosen backup its own
        assertEquals(3, finished(c, "\"" + name + "\",null," + newest.minusHours(1).getMillis() + "," + newest.plusHours(1).getMillis()).getAsJsonArray("list").size());
        // The fifth argument lists backup object ids. With only the second VM's id, just its two
        // .docx hits remain, one per recovery point.
        assertEquals("[/home/b " + name + ".docx file 42, /home/b " + name + ".docx file 42]",
                items(finished(c, "\"" + name + "\",null,null,null,[\"" + vms.get(1).getId() + "\"]")).toString());
        // A text that matches no index finishes with an empty list, not with an error.
        assertEquals(List.of(), items(finished(c, "\"" + name + "-nowhere\"")));

        // a stopped search keeps what it found; the details of a found file come from its recovery point
        JsonObject done = finished(c, "\"" + name + ".docx\"");
        // Four hits, because each of the four indexes holds exactly one file with this name.
        assertEquals(4, done.getAsJsonArray("list").size());
        // Stopping a search that has already finished returns its hits unchanged. The progress
        // read after the stop still returns them too.
        assertEquals(items(done), items(result(c.rpc(A, "stopFilesSearch"))));
        assertEquals(items(done), items(result(c.rpc(A, "getFilesSearchProgress"))));
        // Started without waiting, so the stop below may arrive while the search is still running.
        c.rpc(A, "searchFiles", "\"" + name + "\"");
        JsonObject stopped = result(c.rpc(A, "stopFilesSearch"));
        // Whatever it had found by then, a stopped search reports itself finished.
        assertTrue(stopped.get("finished").getAsBoolean());
        // Progress read after the stop keeps at least the hits the stop returned.
        assertTrue(items(result(c.rpc(A, "getFilesSearchProgress"))).containsAll(items(stopped)));
        // Details are requested with the type FILE and the hit's id sent as a quoted string; the
        // third argument is null.
        JsonObject detail = result(c.rpc(A, "getDetail", "\"FILE\"", "\"" + first.get("id").getAsLong() + "\"", "null"));
        // The first hit belongs to the second VM. The job name comes from index(), which passes
        // name as the job name. The repository is the one backups() created under name.
        assertEquals(name + "-vm2", detail.get("backupObjectName").getAsString());
        assertTrue(detail.get("jobName").getAsString().startsWith(name));
        assertEquals(name, detail.get("backupRepositoryName").getAsString());
    }

    /**
     * The same text searched again after new backups were indexed finds their files (searched again, not answered from
     * the search before them).
     */
    @Test
    void theSameSearchAfterNewIndexesFindsTheirFiles() throws Exception {
        // A prefix of its own, so this test's files do not meet the other test's searches.
        String name = "gsfa" + System.nanoTime();
        List<BackupObject> vms = backups(name);
        RunningProgram c = RunningProgram.inside();
        // Before any index exists the text finds nothing. The search at the end repeats this same
        // text.
        assertEquals(List.of(), items(finished(c, "\"" + name + ".docx\"")));
        for (BackupObject bo : vms) {
            for (Savepoint sp : ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo))) {
                // One .docx per recovery point, so four files across both VMs.
                index(name, bo, sp, List.of(file("/home/" + name + ".docx", 42L)));
            }
        }
        // All four are found, which shows the repeated text was searched over the new indexes.
        assertEquals(4, finished(c, "\"" + name + ".docx\"").getAsJsonArray("list").size());
    }

    /**
     * args is the raw comma-separated JSON argument list of searchFiles. Progress is polled every
     * 200 ms for up to 30 s. If the search never finishes, the assertion fails and shows the last
     * progress.
     */
    public static JsonObject finished(RunningProgram c, String args) throws Exception {
        JsonObject r = result(c.rpc(A, "searchFiles", args));
        // The finished check runs before each poll, so a first answer that is already finished
        // skips polling.
        for (long end = System.currentTimeMillis() + 30_000; !r.get("finished").getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(200)) {
            r = result(c.rpc(A, "getFilesSearchProgress"));
        }
        assertTrue(r.get("finished").getAsBoolean(), r.toString());
        return r;
    }

    /**
     * The response may be a single object or a batch array. In the array case only its first
     * element is read. The method returns that element's result object.
     */
    private static JsonObject result(String body) {
        JsonElement e = JsonParser.parseString(body);
        // A batch answer is reduced to its first entry before the result is taken.
        return (e.isJsonArray() ? e.getAsJsonArray().get(0) : e).getAsJsonObject().getAsJsonObject("result");
    }

    /**
     * A 42-byte file at /home/b becomes "/home/b <name> file 42". A folder at C:\ becomes "C:\
     * <name> folder". The size is the JSON text of the field.
     */
    private static List<String> items(JsonObject r) {
        List<String> items = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("list")) {
            JsonObject o = e.getAsJsonObject();
            items.add(o.get("path").getAsString() + " " + o.get("name").getAsString() + (o.get("directory").getAsBoolean() ? " folder" : " file " + o.get("size")));
        }
        return items;
    }

    /**
     * A null size makes a directory with no modified time. Any other size makes a file with the
     * fixed modified time. Every entry is marked as added.
     */
    private static FileIndexingObject file(String fullName, Long size) {
        return new FileIndexingObject().setFullName(fullName).setModified(size == null ? null : 1_700_000_000_000L).setSize(size).setAdded(true).setFile(size != null);
    }

    /** The file index of a recovery point, written as the indexing steps of a backup write it. */
    private static void index(String name, BackupObject bo, Savepoint sp, List<FileIndexingObject> files) throws Exception {
        FileIndexingService service = ProgramInside.bean(FileIndexingService.class);
        // Fresh ids on each call, so every recovery point gets its own index and disk volume.
        String indexUuid = UUID.randomUUID().toString();
        String diskUuid = UUID.randomUUID().toString();
        FileSystemIndexWriterSession session = service.createWriterSession();
        // One empty CSV per disk id; with the single disk id the list holds exactly one file.
        File csv = session.createEmptyFiles(indexUuid, List.of(diskUuid)).get(0);
        session.write(csv, files);
        // The metadata links the index to the recovery point's uuid, job id 7, the job name and
        // the backup object's name.
        File metadata = ProgramInside.system(() -> service.createFileIndexingMetadataFile(indexUuid, sp.getUuid(), 7L, name, bo.getName()));
        // Moves the CSV and the metadata into the archive under this repository, backup object and
        // index. The returned size is stored on the savepoint record below.
        long size = session.moveFileIndexingDataToArchive(new FileIndexingArchiveDataRequest().setFileIndexingFolder(service.getFileIndexingFolder())
                .setBackupRepositoryUuid(bo.getRepository().getUuid()).setBackupObjectUuid(bo.getUuid()).setIndexUuid(indexUuid).setFiles(List.of(csv, metadata)));
        // Removes the writer's temporary files for this index once they are archived.
        session.deleteFileIndexingTempFiles(indexUuid, List.of(csv));
        // Registers the index against the recovery point's id and creation time, with job 7 and
        // one disk volume labelled C:\.
        ProgramInside.system(() -> service.createSavepoint(new CreateSavepointRequest().setJobId(7L).setJobName(name).setIndexUuid(indexUuid)
                .setBackupObjectUuid(bo.getUuid()).setBackupRepositoryUuid(bo.getRepository().getUuid()).setSavepointId(sp.getId())
                .setSavepointCreated(sp.getCreated()).setFileIndexingDataSize(size)
                .setFileIndexingDiskVolumeInfoDtos(List.of(new FileIndexingDiskVolumeInfoDto().setUuid(diskUuid).setDriveLabel("C:\\")))));
    }

    /** A local repository (as the VMware run test makes one), holding two VMware backups with two recovery points each. */
    private static List<BackupObject> backups(String name) throws Exception {
        // Creates a repository named name and returns it. Its folder path is where the emulator
        // writes.
        BackupRepository br = VmwareBehindLicenceRunTest.repository(name);
        File folder = new File(br.getPath());
        // The emulator writes repository metadata into the folder; its three constructor arguments
        // are left null.
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        // The repository's current metadata; the two backup objects are added to it before it is
        // written back.
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        // Two VMs, named name-vm1 and name-vm2, each with a fresh uuid.
        for (int vm = 1; vm <= 2; vm++) {
            VmwarePluginBackupObject pbo = new VmwarePluginBackupObject();
            pbo.setUuid(UUID.randomUUID().toString());
            pbo.setName(name + "-vm" + vm);
            pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
            String previous = null;
            // d runs 2 then 1. The two-day-old point is made first, and the one-day point links
            // back to it through previousSavepointUuid. Their consumed sizes are 2000 and then
            // 1000.
            for (int d = 2; d > 0; d--) {
                VmwarePluginSavepoint psp = new VmwarePluginSavepoint().setVmIdentifier("vm-" + vm);
                psp.setUuid(UUID.randomUUID().toString()).setName(pbo.getName()).setCreated(DateTime.now().minusDays(d))
                        .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setPreviousSavepointUuid(previous).setConsumedSize(1000L * d);
                previous = psp.getUuid();
                pbo.getSavepoints().add(psp);
            }
            // Adds the backup object, or replaces one already stored in the metadata.
            metadata.addOrUpdateObject(pbo);
        }
        // Writes the metadata back into the folder; the test stops here if that fails.
        assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());
        // Discovers the repository so its new backup objects are stored, then returns them sorted
        // by name.
        return ProgramInside.system(() -> {
            BackupRepository attached = ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId());
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(attached));
            List<BackupObject> found = new ArrayList<>(ProgramInside.bean(BackupObjectService.class).getByRepository(attached));
            found.sort((a, b) -> a.getName().compareTo(b.getName()));
            // Reads each object's repository uuid while still inside the system call. index()
            // reads the same uuid again later.
            found.forEach(bo -> bo.getRepository().getUuid());
            return found;
        });
    }
}
