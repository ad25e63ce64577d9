/*
 * Tests application item recovery through agent sessions on an emulated transporter. open() backs
 * up a source and writes one database file into the repository emulator's mount folder for that
 * recovery point. It then opens an agent session and a virtual mount session on the transporter.
 * The database file is a zip built by zip(), holding .eml entries made by mail() for Exchange, or
 * one CSV per table for SQL Server. The emulator folder named name + ".emu" is the target machine:
 * directories under exchange/ and mssql/ are mailboxes and instances, and each recovery is checked
 * by the files it leaves there. Recoveries run asynchronously: finished() polls the session's
 * operation until it succeeds or fails or a minute passes, and operation() supplies the failure
 * reason.
 */
package com.company.product.services.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.constants.ApiConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.api.services.recovery.dto.mssql.FolderDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FileLevelRecoverySessionTest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.exchange.facade.ExchangeRecoveryFacade;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.google.gson.JsonParser;

/**
 * A recovery point is mounted on the Windows machine of an agent session (the backup's transporter,
 * emulated), whose scripts read the application database the recovery point holds: Exchange mailboxes, folders and
 * mails are listed and described, an attachment is downloaded and a folder is recovered into a mailbox of the
 * machine's Exchange server; SQL Server databases and tables are listed and tables recovered into the machine's
 * instance, a table that is there already is skipped.
 */
public class ApplicationItemRecoveryTest {

    @Test
    void exchangeItemsAreListedDescribedDownloadedAndRecoveredToAMailbox() throws Exception {
        String name = "exch-" + System.nanoTime();
        // A LinkedHashMap keeps the zip entries in the order they are put.
        Map<String, byte[]> store = new LinkedHashMap<>();
        // Each key is a mailbox/folder/file path inside the database; only this first mail carries
        // an attachment.
        store.put("Alice/Inbox/welcome.eml", mail("Welcome", "Hello Alice", "agenda.txt", "9:00 coffee"));
        store.put("Alice/Inbox/Projects/plan.eml", mail("Plan", "The plan", null, null));
        store.put("Carol/Sent Items/report.eml", mail("Report", "Numbers", null, null));
        // open returns the agent session first and the virtual mount session second; listing and
        // describing go through the mount, recovery through the agent.
        String[] sessions = open(name, "Exchange/Mailbox.edb", zip(store));
        String agent = sessions[0];
        String mount = sessions[1];
        File host = TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu");
        // A directory under exchange/ on the emulated host is a mailbox of the machine's Exchange
        // server; it is the recovery target below.
        Files.createDirectories(new File(host, "exchange/Bob").toPath());
        ExchangeRecoveryFacade facade = ProgramInside.bean(ExchangeRecoveryFacade.class);
        ExchangeService exchange = ProgramInside.bean(ExchangeService.class);
        RtsItemRecoveryService rts = ProgramInside.bean(RtsItemRecoveryService.class);

        // With a null parent the facade lists the databases the recovery point holds.
        List<FolderDto> databases = ProgramInside.system(() -> facade.list(agent, null));
        assertEquals("[Mailbox.edb]", databases.stream().map(FolderDto::getName).toList().toString());
        // With a database's uuid it lists the machine's target mailboxes, which is only the
        // directory made above and none of the mailboxes inside the backup.
        assertEquals("[Bob]", ProgramInside.system(() -> facade.list(agent, databases.get(0).getUuid())).stream().map(FolderDto::getName).toList().toString());
        AgentSessionContext context = (AgentSessionContext) rts.getSessionContext(agent);
        // The first .edb path found is the prefix of every item path used below.
        String db = rts.listDatabases(context, ".edb", String.class).get(0);
        assertEquals("[Alice, Carol]", ProgramInside.system(() -> exchange.getMailboxes(context, db, null)).stream().map(Folder::getName).toList().toString());
        // names() sorts, so the order of the listing does not matter; items are named by their
        // subject, which is why the welcome.eml entry shows up as Welcome.
        assertEquals("[Inbox]", names(list(rts, mount, db + "/Alice")));
        assertEquals("[Projects, Welcome]", names(list(rts, mount, db + "/Alice/Inbox")));

        // getExtendedInfo returns an operation id on the mount session; the email with its body
        // and attachments is read from that operation's result.
        String info = ProgramInside.system(() -> facade.getExtendedInfo(mount, db + "/Alice/Inbox/welcome.eml"));
        Email welcome = (Email) ((FlrSessionListResult) operation(rts, mount, info).getResult()).getObjects()[0];
        assertTrue(new String(welcome.getInfo().getBody(), StandardCharsets.UTF_8).contains("Hello Alice"));
        assertEquals("agenda.txt", welcome.getInfo().getAttachments()[0].getName());
        assertTrue(ProgramInside.system(() -> facade.getExtendedInfoResult(mount, info)).getInfo() != null);

        File attachment = ProgramInside.system(() -> {
            // The call metadata is set only for the download and cleared in finally, so none of it
            // stays in CallContext after the call.
            CallContext.setCallMetadata(new CallMetadata(new RemoteCall(), null, name));
            try {
                // The path goes one level below the mail file to pick its attachment by name; the
                // file returned holds that attachment's text.
                return exchange.download(new DownloadRequest().setSessionUuid(mount).setFileName(name + ".txt")
                        .setPaths(List.of(db + "/Alice/Inbox/welcome.eml/agenda.txt")).setClientTimeOffsetToUtc(0));
            } finally {
                CallContext.clear();
            }
        });
        assertEquals("9:00 coffee", Files.readString(attachment.toPath()).trim());
        Files.delete(attachment.toPath());

        // The CUSTOM recovery goes into the existing target mailbox and renames on conflict; only
        // the Inbox path is given, so its subfolder comes along and another mailbox's Sent Items
        // does not.
        String recovery = ProgramInside.system(() -> facade.recover(new ExchangeRecoveryRequest().setSessionUuid(agent)
                .setRecoveryType(ExchangeRecoveryRequest.RecoveryType.CUSTOM).setTargetMailbox("Bob")
                .setOverwriteBehaviour(ExchangeRecoveryRequest.OverwriteBehaviour.RENAME).setPaths(new ArrayList<>(List.of(db + "/Alice/Inbox")))));
        // The operation's reason becomes the failure message when the recovery did not succeed.
        assertTrue(finished(rts, agent, recovery).isSucceeded(), operation(rts, agent, recovery).getReason());
        assertTrue(new File(host, "exchange/Bob/Inbox/welcome.eml").isFile());
        assertTrue(new File(host, "exchange/Bob/Inbox/Projects/plan.eml").isFile());
        assertFalse(new File(host, "exchange/Bob/Sent Items").exists());
        // the recovery's activity is described from the console with the item it recovered
        RunningProgram c = RunningProgram.inside();
        String listed = "";
        // The activity list is polled every 200 ms for up to 30 s until a RECOVERY entry appears;
        // the search text is the unique name, which keeps other tests' activities out of the list.
        for (long end = System.currentTimeMillis() + 30_000; !listed.contains("\"type\":\"RECOVERY\"") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            listed = c.rpc("ActivityManagement", "list", "0", "10", "\"" + name + "\"");
        }
        // The id is taken from the first entry of result.activities in the JSON answer.
        String id = JsonParser.parseString(listed).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("activities").get(0)
                .getAsJsonObject().get("id").getAsString();
        String detail = c.rpc("ActivityManagement", "getDetail", id);
        // The detail names the recovered folder as its content.
        assertTrue(detail.contains("\"content\":\"Inbox\""), detail);
    }

    @Test
    void sqlDatabasesAndTablesAreListedAndTablesRecovered() throws Exception {
        String name = "sql-" + System.nanoTime();
        Map<String, byte[]> tables = new LinkedHashMap<>();
        tables.put("dbo.Customers.csv", "id,name\n1,Alice\n2,Bob\n".getBytes(StandardCharsets.UTF_8));
        tables.put("dbo.Orders.csv", "id,customer\n7,1\n".getBytes(StandardCharsets.UTF_8));
        String agent = open(name, "SQL/Sales.mdf", zip(tables))[0];
        // The instance SQL2016 is a directory under mssql/; each database is a subdirectory and
        // each table a CSV file in it.
        File instance = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu"), "mssql/SQL2016");
        Files.createDirectories(new File(instance, "Archive").toPath());
        // Orders already exists in the target with only its header, so the SKIP behaviour can be
        // checked by that content staying unchanged.
        Files.writeString(new File(instance, "Archive/dbo.Orders.csv").toPath(), "id,customer\n");
        RtsItemRecoveryService rts = ProgramInside.bean(RtsItemRecoveryService.class);
        SqlRecoveryService sql = ProgramInside.bean(SqlRecoveryService.class);
        // setInstance returns the context, which the listing calls below then use.
        AgentSessionContext context = ((AgentSessionContext) rts.getSessionContext(agent)).setInstance("SQL2016");

        // The instance's databases are its subdirectories, here only Archive.
        assertEquals("[Archive]", ProgramInside.system(() -> sql.listDatabases(context, "SQL2016")).toString());
        String mdf = rts.listDatabases(context, ".mdf", String.class).get(0);
        // The backup's tables are its zip entry names without the .csv extension.
        assertEquals("[dbo.Customers, dbo.Orders]", ProgramInside.system(() -> sql.listTables(context, mdf)).getItems().toString());

        // Both tables are recovered into the existing Archive database with schema and data, and a
        // table already there is skipped.
        String recovery = ProgramInside.system(() -> rts.recover(new SqlRecoveryRequest().setSessionUuid(agent)
                .setRecoveryLevel(SqlRecoveryRequest.RECOVERY_LEVEL.TABLE).setLocation(SqlRecoveryRequest.LOCATION.CUSTOM)
                .setCustomInstance("SQL2016").setTargetDatabase("Archive").setScope(SqlRecoveryRequest.SCOPE.SCHEMA_DATA)
                .setOverwriteBehaviour(SqlRecoveryRequest.OVERWRITE_BEHAVIOUR.SKIP)
                .setPaths(List.of(mdf + "/dbo.Customers", mdf + "/dbo.Orders"))));
        assertTrue(finished(rts, agent, recovery).isSucceeded(), operation(rts, agent, recovery).getReason());
        assertEquals("id,name\n1,Alice\n2,Bob\n", Files.readString(new File(instance, "Archive/dbo.Customers.csv").toPath()));
        // Only the missing Customers table is written; Orders keeps its header-only content.
        assertEquals("id,customer\n", Files.readString(new File(instance, "Archive/dbo.Orders.csv").toPath()), "an existing table is skipped");
    }

    /** Listing the databases of an instance that does not run on the machine fails instead of listing none. */
    @Test
    void sqlDatabaseListingOfAnInstanceNotThereFails() throws Exception {
        // One empty table is enough, since only the instance lookup is tested.
        String agent = open("sqlnone-" + System.nanoTime(), "SQL/Sales.mdf", zip(Map.of("dbo.Orders.csv", new byte[0])))[0];
        SqlRecoveryService sql = ProgramInside.bean(SqlRecoveryService.class);
        AgentSessionContext context = (AgentSessionContext) ProgramInside.bean(RtsItemRecoveryService.class).getSessionContext(agent);
        // SQL2099 has no directory under mssql/, so the listing throws.
        assertThrows(Exception.class, () -> ProgramInside.system(() -> sql.listDatabases(context, "SQL2099")));
    }

    @Test
    void sqlDatabaseIsRecoveredAndExportedAndTablesExported() throws Exception {
        String name = "sqldb-" + System.nanoTime();
        String agent = open(name, "SQL/Sales.mdf", zip(Map.of("dbo.Customers.csv", "id,name\n1,Alice\n".getBytes(StandardCharsets.UTF_8),
                "dbo.Orders.csv", "id,customer\n7,1\n".getBytes(StandardCharsets.UTF_8))))[0];
        File host = TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu");
        // Two instances exist, so a custom target (SQL2017) and the context's instance (SQL2016)
        // leave files in different places.
        Files.createDirectories(new File(host, "mssql/SQL2016").toPath());
        Files.createDirectories(new File(host, "mssql/SQL2017").toPath());
        RtsItemRecoveryService rts = ProgramInside.bean(RtsItemRecoveryService.class);
        AgentSessionContext context = ((AgentSessionContext) rts.getSessionContext(agent)).setInstance("SQL2016");
        String mdf = rts.listDatabases(context, ".mdf", String.class).get(0);
        // The same request object is changed for each case below; values set earlier, such as the
        // export path, stay set unless a later setter replaces them.
        SqlRecoveryRequest database = new SqlRecoveryRequest().setSessionUuid(agent).setRecoveryLevel(SqlRecoveryRequest.RECOVERY_LEVEL.DATABASE)
                .setScope(SqlRecoveryRequest.SCOPE.SCHEMA_DATA).setOverwriteBehaviour(SqlRecoveryRequest.OVERWRITE_BEHAVIOUR.SKIP).setPaths(List.of(mdf));

        // to a custom instance and folder, to its original instance and folder (drive C: of the backed-up machine), exported to a folder
        assertEquals("", recovered(rts, agent, database.setLocation(SqlRecoveryRequest.LOCATION.CUSTOM).setCustomInstance("SQL2017").setExportPath("D:\\Restore\\")));
        assertEquals("id,name\n1,Alice\n", Files.readString(new File(host, "mssql/SQL2017/Sales/dbo.Customers.csv").toPath()));
        assertTrue(new File(host, "smb/D$/Restore/Sales.mdf").isFile());
        // With ORIGINAL the tables go to SQL2016 and the mdf to its own folder SQL on drive C:,
        // mapped to smb/C$.
        assertEquals("", recovered(rts, agent, database.setLocation(SqlRecoveryRequest.LOCATION.ORIGINAL)));
        assertTrue(new File(host, "mssql/SQL2016/Sales/dbo.Orders.csv").isFile() && new File(host, "smb/C$/SQL/Sales.mdf").isFile());
        // An EXPORT of type LOCAL only copies the database file, here to drive E:.
        assertEquals("", recovered(rts, agent, database.setLocation(SqlRecoveryRequest.LOCATION.EXPORT)
                .setExportType(SqlRecoveryRequest.EXPORT_TYPE.LOCAL).setExportPath("E:\\Export")));
        assertTrue(new File(host, "smb/E$/Export/Sales.mdf").isFile());
        // two tables exported to a share, which netuse mounts with the account given
        assertEquals("", recovered(rts, agent, new SqlRecoveryRequest().setSessionUuid(agent).setRecoveryLevel(SqlRecoveryRequest.RECOVERY_LEVEL.TABLE)
                .setLocation(SqlRecoveryRequest.LOCATION.EXPORT).setScope(SqlRecoveryRequest.SCOPE.SCHEMA_DATA)
                .setOverwriteBehaviour(SqlRecoveryRequest.OVERWRITE_BEHAVIOUR.SKIP).setExportType(SqlRecoveryRequest.EXPORT_TYPE.CIFS)
                .setExportPath("\\\\files01\\exports\\sales").setCredentialDto(new CredentialDto().setType(ApiConstants.CREDENTIAL_TYPE.PASSWORD)
                        .setUsername("backup").setPassword("secret")).setPaths(List.of(mdf + "/dbo.Customers", mdf + "/dbo.Orders"))));
        assertEquals("id,customer\n7,1\n", Files.readString(new File(host, "shares/files01/exports/sales/dbo.Orders.csv").toPath()));
        assertTrue(new File(host, "shares/files01/exports/sales/dbo.Customers.csv").isFile());
        // an instance that is not there
        assertEquals(Lang.get("services.rts.sql.connection"), recovered(rts, agent, database.setLocation(SqlRecoveryRequest.LOCATION.CUSTOM)
                .setCustomInstance("SQL2099")));
    }

    /** Runs the recovery: "" when it succeeded, else its reason. */
    private static String recovered(RtsItemRecoveryService rts, String agent, SqlRecoveryRequest request) throws Exception {
        // rts.recover returns the operation id that finished and operation look up on the agent
        // session.
        String id = ProgramInside.system(() -> rts.recover(request));
        // String.valueOf turns a null reason into "null", so a failure without a reason is still
        // told apart from the "" of success.
        return finished(rts, agent, id).isSucceeded() ? "" : String.valueOf(operation(rts, agent, id).getReason());
    }

    /**
     * A backup whose recovery point holds the file, mounted on its transporter's machine: the agent and virtual mount
     * sessions.
     */
    public static String[] open(String name, String path, byte[] content) throws Exception {
        // backup() gives a recovery point; the file is placed under the repository emulator's
        // mount folder by backup object uuid, recovery point uuid and disk-0/volume-0, and path
        // may contain folders.
        Savepoint sp = FileLevelRecoverySessionTest.backup(name);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getBackupObject(sp));
        File file = new File(new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(),
                VirtualMountEmulatedSession.MOUNT_FOLDER), bo.getUuid()), sp.getUuid()), "disk-0/volume-0/" + path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), content);
        RtsItemRecoveryService rts = ProgramInside.bean(RtsItemRecoveryService.class);
        return ProgramInside.system(() -> {
            // The backup object is fetched again inside the system call to read its repository's
            // transporter host, which addresses the agent.
            var transporter = ProgramInside.bean(BackupObjectService.class).getBackupObject(sp).getRepository().getTransporterHost();
            CreateAgentRequest request = new CreateAgentRequest().setTransporterHost(transporter).setIpAddress(transporter.getHost())
                    .setIsSourceWindows(true);
            // A synchronous request makes the agent session ready when its uuid is returned, so
            // the mount can be created on it right away.
            request.setAsync(false);
            String agent = rts.createAgentSession(request).getSessionUuid();
            // The mount is synchronous too, so listing can start as soon as this call returns.
            String mount = rts.createVirtualMountSession(agent, new VirtualMountRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setType(ResourceConstants.TYPE.BACKUP_OBJECT).setId(bo.getId()).setSpId(sp.getId()).setAppScan(true)
                    .setAsync(false)).getSessionUuid();
            return new String[] {agent, mount};
        });
    }

    private static List<NamedRestorableItem> list(RtsItemRecoveryService rts, String mount, String path) throws Exception {
        ExchangeService exchange = ProgramInside.bean(ExchangeService.class);
        // The Exchange service is cast to RtsItemRecoveryService to list with the APPLICATION list
        // type; the result is read from the returned operation and holds at most 100 items from
        // offset 0.
        String id = ProgramInside.system(() -> ((RtsItemRecoveryService) exchange).virtualMountList(new ListPathRequest().setUuid(mount)
                .setPath(path).setStart(0).setLimit(100), RtsItemRecoveryFacadeListType.APPLICATION));
        // Each listed object is cast to NamedRestorableItem so the caller can read names.
        return Arrays.stream(((FlrSessionListResult) operation(rts, mount, id).getResult()).getObjects())
                .map(o -> (NamedRestorableItem) o).collect(Collectors.toList());
    }

    private static String names(List<NamedRestorableItem> items) {
        return items.stream().map(NamedRestorableItem::getName).sorted().toList().toString();
    }

    /**
     * The operation is looked up by id among the operations of the session's context.
     */
    private static ItemRecoveryOperation operation(RtsItemRecoveryService rts, String session, String id) {
        return ((com.company.product.services.flr.core.model.AbstractSessionContext<?, ?>) rts.getSessionContext(session))
                .getOperations().get(id);
    }

    /**
     * Polls every 200 ms for up to 60 s; on timeout the unfinished operation is returned, so
     * isSucceeded() is false and the caller's assertion fails.
     */
    private static ItemRecoveryOperation finished(RtsItemRecoveryService rts, String session, String id) throws Exception {
        ItemRecoveryOperation operation = operation(rts, session, id);
        for (long end = System.currentTimeMillis() + 60_000; !operation.isSucceeded() && !operation.isFailed()
                && System.currentTimeMillis() < end; Thread.sleep(200)) {
            // the recovery runs in a task
        }
        return operation;
    }

    /**
     * Builds a multipart MIME message with a text body and, when attachment is not null, a second
     * text part marked as an attachment with that file name, and returns its serialized bytes.
     */
    private static byte[] mail(String subject, String body, String attachment, String attachmentText) throws Exception {
        // The session gets empty properties; the message is only serialized, never sent.
        jakarta.mail.internet.MimeMessage message = new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(new java.util.Properties()));
        message.setSubject(subject);
        message.setFrom("alice@example.local");
        message.setRecipients(jakarta.mail.Message.RecipientType.TO, "bob@example.local");
        jakarta.mail.internet.MimeMultipart multipart = new jakarta.mail.internet.MimeMultipart();
        jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
        text.setText(body);
        multipart.addBodyPart(text);
        if (attachment != null) {
            jakarta.mail.internet.MimeBodyPart file = new jakarta.mail.internet.MimeBodyPart();
            file.setText(attachmentText);
            file.setFileName(attachment);
            file.setDisposition(jakarta.mail.Part.ATTACHMENT);
            multipart.addBodyPart(file);
        }
        message.setContent(multipart);
        // saveChanges updates the message headers before writeTo serializes it.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Returns the zip as bytes, with entries in the map's iteration order.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        // The bytes are read only after the try block has closed the ZipOutputStream, which writes
        // the end of the archive.
        return out.toByteArray();
    }
}
