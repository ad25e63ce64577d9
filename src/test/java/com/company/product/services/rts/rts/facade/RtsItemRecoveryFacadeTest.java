/*
 * Drives item recovery end to end through the program's RPC interface, against backups laid out as
 * files in an emulated repository. Each test builds a backup, then opens a session with open(),
 * which waits for the session to become ACTIVE and records its agent session in a shared static
 * field. It then browses, downloads, forwards or recovers items and polls for the outcome,
 * checking files written to the emulated transporter or share folders. The helpers names() and
 * result() turn each JSON answer into plain values. The shared field agentSession is overwritten
 * by every open(), so it must be read right after the open it belongs to.
 */
package com.company.product.services.rts.rts.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.FileLevelRecoverySessionTest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.notification.EmailNotificationJobTest;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Item recovery from the console of the program started inside (a backup in a repository is input that only
 * the services behind the licence check of repositories and transporters can set up): sessions on recovery points
 * in an emulated repository are opened, browsed, searched and closed, items downloaded, forwarded and recovered (the
 * recovery's status read after it ended); Microsoft SQL Server instances, the Exchange mailboxes and Active Directory
 * objects the recovery point holds come through the session mounted on the repository's transporter.
 */
class RtsItemRecoveryFacadeTest {

    /**
     * Service name passed as the first argument of every item recovery RPC; the other services are
     * named inline.
     */
    private static final String A = "ItemRecoveryManagement";

    /**
     * Covers plain and transporter-mounted sessions over one backup, then a physical file-level
     * backup. Every wait is a loop with a 30 second deadline whose update step sleeps 200 ms, so
     * about 150 polls at most, and each is followed by an assertion that reports the last answer.
     */
    @Test
    void opensBrowsesSearchesDownloadsAndRecoversItems() throws Exception {
        // The nanoTime suffix makes the names unique. The backup, the transporter folder, the mail
        // subjects and the activity filters are all keyed by it, so earlier runs cannot satisfy
        // these checks.
        String name = "rif-" + System.nanoTime();
        String[] backup = backup(name, null);
        RunningProgram c = RunningProgram.inside();

        String session = open(c, backup, null);
        // list takes a path, two modes, an offset and a page size (0 and 100 here), and answers
        // with an operation id. names() fetches that operation's items and sorts them
        // case-insensitively, which yields the bracketed order compared here.
        assertEquals("[Documents, Exchange, SQL, Windows]", names(c, session, c.rpc(A, "list", session, "\"/disk-0/volume-0\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        // A string body handler is used so the raw file content and the response headers can be
        // checked, instead of a JSON answer.
        HttpResponse<String> download = c.rpc(HttpResponse.BodyHandlers.ofString(), A, "download", "{\"sessionUuid\":" + session
                + ",\"paths\":[\"/disk-0/volume-0/Documents/readme.txt\"],\"fileName\":\"readme.txt\"}");
        assertEquals("read me", download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("readme.txt"));
        Path mails = Files.createTempDirectory(name);
        // Points outgoing mail at the local SMTP server that startSmtpStandIn starts for the mails
        // folder. Encryption is NONE to match that plain local server. The port comes from the
        // started server.
        c.rpc("MessageNotificationManagement", "setEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":" + EmailNotificationJobTest.startSmtpStandIn(mails)
                + ",\"from\":\"product@example.com\",\"to\":\"admin@example.com\",\"connectionEncryption\":\"NONE\","
                + "\"username\":\"mailer\",\"password\":\"mail-secret\",\"authenticationMethod\":\"SMTP_TRADITIONAL\"}");
        // forward() blocks until a mail with this subject has been written to the folder, so its
        // text can be checked for the attachment name.
        assertTrue(forward(c, session, "/disk-0/volume-0/Documents/readme.txt", name, mails).contains("readme.txt"));
        // the forward of a session with no application is told of by its activity (its events are raised)
        String forwarded = "";
        // Activities are filtered by the text "forward". The loop stops as soon as COMPLETED
        // appears in the answer or when 30 seconds have passed.
        for (long end = System.currentTimeMillis() + 30_000; !forwarded.contains("COMPLETED") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            forwarded = c.rpc("ActivityManagement", "list", "0", "10", "\"forward\"");
        }
        assertTrue(forwarded.contains("\"status\":\"COMPLETED\""), forwarded);
        c.rpc(A, "closeSession", session, "false");
        // The session can still be queried after the close, which shows its CLOSED state.
        assertTrue(c.rpc(A, "getState", session).contains("\"state\":\"CLOSED\""));

        // Passing the transporter vid (backup[2]) mounts the point on that transporter. This
        // session names its disks "Disk 1" where the plain session used "disk-0".
        String mounted = open(c, backup, backup[2]);
        // its root lists its disks; a listed folder is searched
        assertEquals("[Disk 1]", names(c, mounted, c.rpc(A, "list", mounted, "\"/\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        assertEquals("[readme.txt]", names(c, mounted, c.rpc(A, "list", mounted, "\"/Disk 1/volume-0/Documents\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        // search answers with an operation id. Its items are read later through getListResult,
        // once the search has found the file.
        String search = result(c.rpc(A, "search", "{\"sessionUuid\":" + mounted + ",\"path\":\"/Disk 1/volume-0/Documents\",\"searchCondition\":\"readme\"}")).getAsString();
        String found = "";
        for (long end = System.currentTimeMillis() + 30_000; !found.contains("readme.txt") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            found = c.rpc(A, "getListResult", mounted, "\"" + search + "\"");
        }
        // Both the name and the searchResult flag are required, so a plain folder listing that
        // happens to contain readme.txt does not pass.
        assertTrue(found.contains("\"name\":\"readme.txt\"") && found.contains("\"searchResult\":true"), found);
        // the listed path is downloaded and forwarded (which closes the session)
        assertEquals("read me", c.rpc(HttpResponse.BodyHandlers.ofString(), A, "download", "{\"sessionUuid\":" + mounted
                + ",\"paths\":[\"/Disk 1/volume-0/Documents/readme.txt\"],\"fileName\":\"readme.txt\"}").body());
        // The distinct "-vm" subject makes waitForMail match this mail and not the one forwarded
        // earlier into the same folder.
        assertTrue(forward(c, mounted, "/Disk 1/volume-0/Documents/readme.txt", name + "-vm", mails).contains("readme.txt"));

        // recovered by its listed path to a folder of the machine the recovery point is mounted on
        String machine = open(c, backup, backup[2]);
        String documents = "/Disk 1/volume-0/Documents";
        // pathObjects repeats the path with a type: 1 here for the folder, 2 further down for a
        // single file. With CUSTOM and LOCAL, the items go under /restore/<name> on the mounted
        // machine, and RENAME governs name clashes.
        String recovery = result(c.rpc(A, "recover", "{\"sessionUuid\":" + machine + ",\"paths\":[\"" + documents + "\"],"
                + "\"pathObjects\":[{\"path\":\"" + documents + "\",\"type\":1}],\"recoveryType\":\"CUSTOM\","
                + "\"overwriteBehaviour\":\"RENAME\",\"location\":\"LOCAL\",\"path\":\"/restore/" + name + "\"}")).getAsString();
        // The transporter's files live in the folder named <name>.emu. A recovered folder keeps
        // its own name below the target, so Documents/readme.txt ends up under restore/<name>.
        File arrived = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu"), "files/restore/" + name + "/Documents/readme.txt");
        // Empty loop body: the condition itself polls for the file until it exists or the deadline
        // passes.
        for (long end = System.currentTimeMillis() + 30_000; !arrived.isFile() && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        // The recovery id is the failure message, so a missing file can be traced to its
        // operation.
        assertEquals("read me", Files.readString(arrived.toPath()), recovery);
        // the recovery closes the session when it ends; its status is still read
        String status = "";
        // getOperationStatus is still answered through the machine session, although that session
        // was closed when the recovery ended.
        for (long end = System.currentTimeMillis() + 30_000; !status.contains("SUCCEEDED") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            status = c.rpc(A, "getOperationStatus", machine, "\"" + recovery + "\"");
        }
        assertTrue(status.contains("\"state\":\"SUCCEEDED\""), status);
        // its activity is described: the machine the items went to
        String listed = "";
        // The activity list is filtered by the test's unique name and polled until a RECOVERY
        // entry appears. The first activity in the answer is the one whose detail is read below.
        for (long end = System.currentTimeMillis() + 30_000; !listed.contains("\"type\":\"RECOVERY\"") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            listed = c.rpc("ActivityManagement", "list", "0", "10", "\"" + name + "\"");
        }
        String detail = c.rpc("ActivityManagement", "getDetail", result(listed).getAsJsonObject().getAsJsonArray("activities").get(0).getAsJsonObject().get("id").getAsString());
        // The detail names the target by the transporter's name, <name>.emu, followed by the
        // closing quote of the JSON string.
        assertTrue(detail.contains("target location: " + name + ".emu\""), detail);
        // a file recovered by its listed path to where it was (its folder on the machine)
        String original = open(c, backup, backup[2]);
        // With ORIGINAL and no location or path, the file returns to its source folder. Type 2
        // accompanies this single-file path.
        c.rpc(A, "recover", "{\"sessionUuid\":" + original + ",\"paths\":[\"" + documents + "/readme.txt\"],\"pathObjects\":[{\"path\":\""
                + documents + "/readme.txt\",\"type\":2}],\"recoveryType\":\"ORIGINAL\",\"overwriteBehaviour\":\"RENAME\"}");
        // The original location maps to files/Documents under the transporter's folder, with no
        // restore prefix.
        File back = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu"), "files/Documents/readme.txt");
        for (long end = System.currentTimeMillis() + 30_000; !back.isFile() && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        assertEquals("read me", Files.readString(back.toPath()));

        // a physical machine's file-level backup recovers to a share of its own choice
        String[] files = backup(name + "-fl", new PhysicalPluginBackupObject());
        String fileLevel = open(c, files, null);
        assertEquals("[readme.txt]", names(c, fileLevel, c.rpc(A, "list", fileLevel, "\"/disk-0/volume-0/Documents\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        // A search without a path still answers with an operation id, so names() reads its items
        // the same way it reads a listing.
        assertEquals("[readme.txt]", names(c, fileLevel, c.rpc(A, "search", "{\"sessionUuid\":" + fileLevel + ",\"searchCondition\":\"readme\"}")));
        // The Java literal holds twice the backslashes the server sees, because the JSON parse
        // halves them again. The path therefore arrives as two leading backslashes, files, one
        // backslash, then the name.
        String share = "\\\\\\\\files\\\\" + name;
        // Only checks that the answer carries a result string. Success is judged by the file
        // appearing on the share.
        assertTrue(c.rpc(A, "recover", "{\"sessionUuid\":" + fileLevel + ",\"paths\":[\"/disk-0/volume-0/Documents/readme.txt\"],"
                + "\"recoveryType\":\"CUSTOM\",\"location\":\"CIFS\",\"path\":\"" + share + "\"}").contains("\"result\":\""));
        // The share host "files" becomes a folder under the share emulator folder, followed by the
        // path segment <name>.
        File recovered = new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), "files/" + name + "/readme.txt");
        for (long end = System.currentTimeMillis() + 30_000; !recovered.isFile() && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        assertEquals("read me", Files.readString(recovered.toPath()));
        // closed, the file-level session gives back the locks it held on the backup
        AbstractSessionContext<?, ?> fileLevelContext = (AbstractSessionContext<?, ?>) ProgramInside.bean(RtsItemRecoveryService.class)
                .getSessionContext(fileLevel.replace("\"", ""));
        assertTrue(fileLevelContext.getLocks() != null);
        c.rpc(A, "closeSession", fileLevel, "false");
        // The same context object is read after closeSession: it must be CLOSED and must have
        // released its locks (null).
        assertTrue(fileLevelContext.getState() == AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED && fileLevelContext.getLocks() == null);
        String activity = "";
        // Waits until an activity for this name reports COMPLETED. The next assertion requires
        // that the RECOVERY entry itself is the completed one.
        for (long end = System.currentTimeMillis() + 30_000; !activity.contains("COMPLETED") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            activity = c.rpc("ActivityManagement", "list", "0", "10", "\"" + name + "\"");
        }
        assertTrue(activity.contains("\"type\":\"RECOVERY\",\"status\":\"COMPLETED\""), activity);
        // stopping a recovery activity stays behind its licence check
        String id = result(activity).getAsJsonObject().getAsJsonArray("activities").get(0).getAsJsonObject().get("id").getAsString();
        // The stop call is answered with an error whose "where" is AccessDeniedException, not with
        // a result.
        assertTrue(c.rpc("ActivityManagement", "stop", "[" + id + "]").contains("\"where\":\"AccessDeniedException\""));
        // a physical file-level session forwards its files too
        assertTrue(forward(c, open(c, files, null), "/disk-0/volume-0/Documents/readme.txt", name + "-fl", mails).contains("readme.txt"));
    }

    /** Item recovery over a file share's point: browsed from its root by the names and uuids it lists, a file comes back to its share. */
    @Test
    void browsesAShareBackupByItsListedNamesAndRecoversAFileToItsPlaceOnTheShare() throws Exception {
        String name = "rin-" + System.nanoTime();
        // A file-share backup object marked FILE_LEVEL, whose recovery point records the share
        // path //<name>/data as its source.
        NasPluginBackupObject pbo = new NasPluginBackupObject();
        pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL);
        NasPluginSavepoint psp = new NasPluginSavepoint().setSourceIdentifier("//" + name + "/data");
        pbo.getSavepoints().add(psp);
        Savepoint sp = FileLevelRecoverySessionTest.backup(name, pbo, psp);
        // the point holds docs/plan.txt of the share, as a share backup keeps it (below its disk's "share" folder)
        String[] backup = ProgramInside.system(() -> {
            BackupObject bo = ProgramInside.bean(BackupObjectService.class).getBackupObject(sp);
            File docs = new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(),
                    VirtualMountEmulatedSession.MOUNT_FOLDER), bo.getUuid()), sp.getUuid() + "/disk-0/share/docs");
            Files.createDirectories(docs.toPath());
            Files.writeString(new File(docs, "plan.txt").toPath(), "the plan");
            return new String[] {InventoryTypeService.toVid(bo), String.valueOf(sp.getId())};
        });
        RunningProgram c = RunningProgram.inside();
        String session = open(c, backup, null);
        // The root is listed with the FS_ROOT mode. Its first item is the disk, whose children
        // array carries the volumes.
        JsonObject disk = result(c.rpc(A, "getListResult", session, "\"" + result(c.rpc(A, "list", session, "\"/\"", "\"NORMAL\"", "\"FS_ROOT\"",
                "0", "100")).getAsString() + "\"")).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        // The path is built from the uuids the listing reports. The assertion shows these uuids
        // are the display names, giving /Disk 1/Volume 1.
        String volume = "/" + disk.get("uuid").getAsString() + "/" + disk.getAsJsonArray("children").get(0).getAsJsonObject().get("uuid").getAsString();
        assertEquals("/Disk 1/Volume 1", volume);
        assertEquals("[Volume 1]", names(c, session, c.rpc(A, "list", session, "\"/Disk 1\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        assertEquals("[docs]", names(c, session, c.rpc(A, "list", session, "\"" + volume + "\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        String listed = result(c.rpc(A, "list", session, "\"" + volume + "/docs\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")).getAsString();
        // The file is downloaded by the uuid its listing returned, not by a path assembled here.
        String plan = result(c.rpc(A, "getListResult", session, "\"" + listed + "\"")).getAsJsonObject().getAsJsonArray("items").get(0)
                .getAsJsonObject().get("uuid").getAsString();
        assertEquals("the plan", c.rpc(HttpResponse.BodyHandlers.ofString(), A, "download", "{\"sessionUuid\":" + session
                + ",\"paths\":[\"" + plan + "\"],\"fileName\":\"plan.txt\"}").body());
        // recovered by its listed names to another share, then to its place on the share it was read from (where it was lost)
        File other = new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), "files/" + name + "/plan.txt");
        File original = new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), name + "/data/docs/plan.txt");
        // Each pair holds a fragment spliced into the recoveryType value, plus the file expected
        // afterwards. The first fragment closes the CUSTOM string itself and adds location and
        // path fields, so the request ends with path set to the share path. The second recovers to
        // the file's original place, data/docs under the <name> share.
        for (String[] recovery : new String[][] {{"CUSTOM\",\"location\":\"CIFS\",\"path\":\"\\\\\\\\files\\\\" + name, other.getPath()},
                {"ORIGINAL", original.getPath()}}) {
            String id = result(c.rpc(A, "recover", "{\"sessionUuid\":" + session + ",\"paths\":[\"" + volume + "/docs/plan.txt" + "\"],\"recoveryType\":\""
                    + recovery[0] + "\"}")).getAsString();
            String status = "";
            // Polls the operation through the same session until SUCCEEDED appears or 30 seconds
            // pass.
            for (long end = System.currentTimeMillis() + 30_000; !status.contains("SUCCEEDED") && System.currentTimeMillis() < end; Thread.sleep(200)) {
                status = c.rpc(A, "getOperationStatus", session, "\"" + id + "\"");
            }
            assertTrue(status.contains("\"state\":\"SUCCEEDED\""), status);
            assertEquals("the plan", Files.readString(Path.of(recovery[1])));
        }
        c.rpc(A, "closeSession", session, "false");
    }

    @Test
    void sqlServerExchangeAndActiveDirectoryItemsThroughTheMountedSession() throws Exception {
        // One backup serves the SQL, mailbox and directory checks, all through a
        // transporter-mounted session.
        String[] backup = backup("ris-" + System.nanoTime(), null);
        RunningProgram c = RunningProgram.inside();
        // agentSession is copied at once, because the open() on the next lines overwrites that
        // shared field.
        String mounted = open(c, backup, backup[2]), agent = agentSession;
        // Only the start of the instance array is matched, with SQL2008 as its first entry.
        assertTrue(c.rpc(A, "listSqlInstances", mounted).contains("\"result\":[\"SQL2008\","));
        // The application type is passed as the optional fourth argument of open(). The
        // APP_CONTENTS mode then lists the tables inside the database file.
        String session = open(c, backup, null, "MS_SQL");
        assertEquals("[Table 1, Table 2, Table 3, Table 4]", names(c, session,
                c.rpc(A, "list", session, "\"/disk-0/volume-0/SQL/sales.mdf\"", "\"NORMAL\"", "\"APP_CONTENTS\"", "0", "100")));
        c.rpc(A, "closeSession", session, "true");

        // the mailboxes and folders of the Exchange database and the directory the recovery point holds
        String edb = "\"/Disk 1/volume-0/Exchange/Mailbox.edb/";
        // The mailboxes follow the first segment of the zip entries written by backup(): Alice and
        // Carol.
        assertEquals("[Alice, Carol]", names(c, mounted, c.rpc(A, "list", mounted, edb + "\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        assertEquals("[Inbox]", names(c, mounted, c.rpc(A, "list", mounted, edb + "Alice\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        // As the assertion shows, a mail is listed by its full entry path, while a subfolder is
        // listed by its own name.
        assertEquals("[Alice/Inbox/welcome.eml, Shipments]", names(c, mounted, c.rpc(A, "list", mounted, edb + "Alice/Inbox\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        assertEquals("[Alice/Inbox/Shipments/order.eml]", names(c, mounted, c.rpc(A, "list", mounted, edb + "Alice/Inbox/Shipments\"", "\"NORMAL\"", "\"NORMAL\"", "0", "100")));
        // a mail and a folder are recovered into another mailbox of the machine's server through the console's session
        File carol = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(backup[3] + ".emu"), "exchange/Carol");
        Files.createDirectories(carol.toPath());
        // toString keeps the JSON quotes around the uuid, so the value can be passed on directly
        // as a JSON string argument.
        String database = result(c.rpc("ExchangeRecoveryManagement", "list", agent, "null")).getAsJsonArray().get(0).getAsJsonObject().get("uuid").toString();
        assertTrue(c.rpc("ExchangeRecoveryManagement", "list", agent, database).contains("\"name\":\"Carol\""));
        String exchange = result(c.rpc("ExchangeRecoveryManagement", "recover", "{\"sessionUuid\":" + agent + ",\"recoveryType\":\"CUSTOM\","
                + "\"targetMailbox\":\"Carol\",\"paths\":[" + edb + "Alice/Inbox/welcome.eml\"," + edb + "Alice/Inbox/Inbox\\\\Shipments\"]}")).getAsString();
        File shipped = new File(carol, "Inbox/Shipments/order.eml");
        for (long end = System.currentTimeMillis() + 30_000; !shipped.isFile() && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        // The failure message is the operation status read through the mounted session, to show
        // why the files are missing.
        assertTrue(shipped.isFile() && new File(carol, "Inbox/welcome.eml").isFile(), c.rpc(A, "getOperationStatus", mounted, "\"" + exchange + "\""));
        // Alice/Drafts is not among the zip entries, so this recovery is expected to fail with a
        // message naming that item.
        String nothing = result(c.rpc("ExchangeRecoveryManagement", "recover", "{\"sessionUuid\":" + agent + ",\"recoveryType\":\"CUSTOM\","
                + "\"targetMailbox\":\"Carol\",\"paths\":[" + edb + "Alice/Drafts\"]}")).getAsString();
        String failed = "";
        for (long end = System.currentTimeMillis() + 30_000; !failed.contains("FAILED") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            failed = c.rpc("ExchangeRecoveryManagement", "getOperationStatus", agent, "\"" + nothing + "\"");
        }
        assertTrue(failed.contains("\"state\":\"FAILED\"") && failed.contains("No item Alice/Drafts"), failed);
        // listMsAd answers with an operation id, and names() reads its items through
        // getMsAdResult. NON_CONTAINERS_ONLY limits the answer to the two users.
        assertEquals("[dana, erik]", names(c, mounted, c.rpc(A, "listMsAd", mounted, "\"/try.local/Users\"", "\"NON_CONTAINERS_ONLY\"")));
        // With userPassword CHANGE, each recovered user comes back with a generated password,
        // which is checked below.
        String recovery = result(c.rpc(A, "recoverMsAd", "{\"sessionUuid\":" + mounted + ",\"recoveryType\":\"ORIGINAL\","
                + "\"items\":[\"/try.local/Users/dana\",\"/try.local/Users/erik\"],\"userPassword\":\"CHANGE\"}")).getAsString();
        JsonObject recovered = result(c.rpc(A, "getMsAdResult", mounted, "\"" + recovery + "\"")).getAsJsonObject();
        TreeSet<String> users = new TreeSet<>();
        // Collects each account name into a sorted set and checks that every password is 16
        // characters long.
        for (JsonElement user : recovered.getAsJsonArray("users")) {
            users.add(user.getAsJsonObject().get("samAccountName").getAsString());
            assertEquals(16, user.getAsJsonObject().get("password").getAsString().length());
        }
        assertEquals("[dana, erik]", users.toString());
        c.rpc(A, "closeSession", mounted, "true");

        // SQL Server tables recover into an instance of the (Windows) machine the recovery point is mounted on
        ProgramInside.system(() -> {
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            gr.write(() -> gr.save(((TransporterHost) InventoryUtils.getExisting(gr, backup[2])).getRuntimeInfo().setOs("Windows Server 2019")));
            return null;
        });
        mounted = open(c, backup, backup[2]);
        // the database is attached to the machine's default instance, its tables recovered into another one
        File instance = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(backup[3] + ".emu"), "mssql/SQL2016/Archive");
        Files.createDirectories(instance.toPath());
        // The relative path resolves to mssql/MSSQLSERVER, a sibling folder of the SQL2016
        // instance.
        Files.createDirectories(new File(instance, "../../MSSQLSERVER").toPath());
        // TABLE level with a CUSTOM instance sends one table to the Archive database of SQL2016.
        // ids() converts the path from display names into the disk and partition ids the recovery
        // expects.
        String tables = result(c.rpc(A, "recoverSql", "{\"sessionUuid\":" + mounted + ",\"recoveryLevel\":\"TABLE\",\"location\":\"CUSTOM\","
                + "\"customInstance\":\"SQL2016\",\"targetDatabase\":\"Archive\",\"scope\":\"SCHEMA_DATA\",\"overwriteBehaviour\":\"OVERWRITE\","
                + "\"paths\":[\"" + ids(mounted, "/Disk 1/volume-0/SQL/orders.mdf/dbo.Customers") + "\"]}")).getAsString();
        String state = "";
        // The loop also ends on FAILED, so a failed recovery is reported at once instead of after
        // the full deadline.
        for (long end = System.currentTimeMillis() + 30_000; !state.contains("SUCCEEDED") && !state.contains("FAILED") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            state = c.rpc(A, "getOperationStatus", mounted, "\"" + tables + "\"");
        }
        assertTrue(state.contains("SUCCEEDED"), state);
        // The table's file must equal the CSV entry that backup() zipped into orders.mdf.
        assertEquals("id,name\n1,Alice\n", Files.readString(new File(instance, "dbo.Customers.csv").toPath()));
        c.rpc(A, "closeSession", mounted, "true");
    }

    /**
     * A repository with a backup of one recovery point holding a document, SQL Server databases, an Exchange database and
     * an Active Directory database; its vids and recovery point id.
     */
    private static String[] backup(String name, PhysicalPluginBackupObject fileLevel) throws Exception {
        // Without a file-level object, the default backup from FileLevelRecoverySessionTest is
        // used. Otherwise the given physical object is marked FILE_LEVEL and receives a recovery
        // point whose source is the name.
        Savepoint sp;
        if (fileLevel == null) {
            sp = FileLevelRecoverySessionTest.backup(name);
        } else {
            fileLevel.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL);
            PhysicalPluginSavepoint psp = new PhysicalPluginSavepoint().setSourceIdentifier(name);
            fileLevel.getSavepoints().add(psp);
            sp = FileLevelRecoverySessionTest.backup(name, fileLevel, psp);
        }
        // The files go under MOUNT_FOLDER, then the backup object's uuid, then the point's uuid,
        // then disk-0/volume-0 in the repository emulator folder. The emulated mount serves them
        // from there.
        return ProgramInside.system(() -> {
            BackupObject bo = ProgramInside.bean(BackupObjectService.class).getBackupObject(sp);
            File volume = new File(new File(new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(),
                    VirtualMountEmulatedSession.MOUNT_FOLDER), bo.getUuid()), sp.getUuid()), "disk-0"), "volume-0");
            Files.createDirectories(new File(volume, "Documents").toPath());
            Files.writeString(new File(volume, "Documents/readme.txt").toPath(), "read me");
            Files.createDirectories(new File(volume, "SQL").toPath());
            Files.writeString(new File(volume, "SQL/sales.mdf").toPath(), "emulated database");
            // orders.mdf is written as a zip holding one CSV entry, whose text is what the SQL
            // table recovery is checked against. sales.mdf stays plain text.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(volume, "SQL/orders.mdf").toPath()))) {
                zip.putNextEntry(new ZipEntry("dbo.Customers.csv"));
                zip.write("id,name\n1,Alice\n".getBytes(StandardCharsets.UTF_8));
            }
            Files.createDirectories(new File(volume, "Exchange").toPath());
            // The mailbox database is a zip of mails keyed by mailbox/folder path. Each mail's
            // subject line is its own entry path.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(volume, "Exchange/Mailbox.edb").toPath()))) {
                for (String mail : List.of("Alice/Inbox/welcome.eml", "Alice/Inbox/Shipments/order.eml", "Carol/Sent Items/report.eml")) {
                    zip.putNextEntry(new ZipEntry(mail));
                    zip.write(("Subject: " + mail + "\r\n\r\nHello\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            Files.createDirectories(new File(volume, "Windows/NTDS").toPath());
            // The directory database is text records of dn and objectClass. Only erik carries an
            // explicit sAMAccountName.
            Files.writeString(new File(volume, "Windows/NTDS/ntds.dit").toPath(), "dn: DC=try,DC=local\nobjectClass: domainDNS\n\n"
                    + "dn: CN=Users,DC=try,DC=local\nobjectClass: container\n\ndn: CN=dana,CN=Users,DC=try,DC=local\nobjectClass: user\n\n"
                    + "dn: CN=erik,CN=Users,DC=try,DC=local\nobjectClass: user\nsAMAccountName: erik\n");
            // Index 0 is the item vid, 1 the point id, 2 the transporter host vid, and 3 the name
            // that the transporter's emulator folder is named after (with .emu).
            return new String[] {InventoryTypeService.toVid(bo), String.valueOf(sp.getId()),
                    InventoryTypeService.toVid(bo.getRepository().getTransporterHost()), name};
        });
    }

    /** The agent session that the last session opened through a transporter was mounted through, as JSON. */
    private static String agentSession;

    /** Opens a session on the recovery point (mounted on the transporter when one is given); the session as JSON. */
    private static String open(RunningProgram c, String[] backup, String transporterVid, String... applicationType) throws Exception {
        // A null transporter is sent as JSON null. Only the first applicationType argument is
        // used, and the key is omitted when none is given.
        JsonObject created = result(c.rpc(A, "createSession", "{\"itemVid\":\"" + backup[0] + "\",\"savepointId\":" + backup[1]
                + ",\"transporterVid\":" + (transporterVid == null ? "null" : "\"" + transporterVid + "\"")
                + (applicationType.length == 0 ? "" : ",\"applicationType\":\"" + applicationType[0] + "\"") + "}")).getAsJsonObject();
        // The session id is wrapped in quotes because every RPC argument is a JSON literal.
        String session = "\"" + created.get("sessionUuid").getAsString() + "\"";
        agentSession = String.valueOf(created.get("agentSessionUuid"));
        String state = "";
        // Session start gets 60 seconds, twice the other waits, before the ACTIVE check reports
        // the last state.
        for (long end = System.currentTimeMillis() + 60_000; !state.contains("\"ACTIVE\"") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            state = c.rpc(A, "getState", session);
        }
        assertTrue(state.contains("\"ACTIVE\""), state);
        return session;
    }

    /** Forwards an item of the session by e-mail; the mail (as the SMTP stand-in wrote it into the folder). */
    private static String forward(RunningProgram c, String session, String path, String subject, Path mails) throws Exception {
        // The recipient is derived from the subject, and the message text is fixed. The call only
        // has to answer with a result string.
        assertTrue(c.rpc(A, "forward", "{\"sessionUuid\":" + session + ",\"paths\":[\"" + path + "\"],\"to\":[\"" + subject
                + "@example.com\"],\"subject\":\"" + subject + "\",\"message\":\"the readme\"}").contains("\"result\":\""));
        // Waits for the mail by its Subject header and returns its text.
        return EmailNotificationJobTest.waitForMail(mails, "Subject: " + subject);
    }

    /** A path of a mounted session by the ids of its disk and partition, as a recovery names its items (by their names). */
    private static String ids(String session, String path) throws Exception {
        // The context is looked up by the bare session id without its quotes, and its resolver
        // converts the path.
        return ProgramInside.system(() -> RtsUtils.convertPath(path, ((VirtualMountSessionContext) ProgramInside.bean(RtsItemRecoveryService.class)
                .getSessionContext(session.replace("\"", ""))).getResolver(), false));
    }

    /** The names of the items a listing (the answer of the call that started it) found. */
    private static String names(RunningProgram c, String session, String started) throws Exception {
        String operation = "\"" + result(started).getAsString() + "\"";
        // getMsAdResult is chosen when the starting answer contains the quoted text listMsAd.
        // Every other answer is read through getListResult.
        String method = started.contains("\"listMsAd\"") ? "getMsAdResult" : "getListResult";
        List<String> names = new ArrayList<>();
        for (JsonElement item : result(c.rpc(A, method, session, operation)).getAsJsonObject().getAsJsonArray("items")) {
            names.add(item.getAsJsonObject().get("name").getAsString());
        }
        // Case-insensitive sorting makes the order independent of the server's order and of letter
        // case, so fixed bracketed strings can be compared.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names.toString();
    }

    private static JsonElement result(String answer) {
        // Every answer is expected to be a JSON object; its result member carries the value.
        JsonElement result = JsonParser.parseString(answer).getAsJsonObject().get("result");
        // A missing or JSON-null result fails with the whole answer as the message, so an RPC
        // error shows its details.
        assertTrue(result != null && !result.isJsonNull(), answer);
        return result;
    }
}
