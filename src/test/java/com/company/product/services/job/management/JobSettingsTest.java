/*
 * Drives the job editor's JobManagement calls on the in-JVM program as JSON strings and checks
 * what get, the job list, runs and the stored model report afterwards. setUp runs once. It
 * registers a tagged vCenter, refreshes it and keeps the vids of its db-01 VM and esxi-01 host,
 * plus a saved password credential, in static fields that every test reads. Tests build job JSON,
 * save it through call, run ict so the jobs' objects are mapped, and then run the job with
 * PhysicalJobRunTest.run. Results are read back through the resolver inside ProgramInside.system,
 * or through other console calls.
 */
package com.company.product.services.job.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingTest;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.vmware.vim25.mo.VsphereInventory;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr001;
import com.company.product.utils.DatetimeUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The job editor gives and reads the job's settings (JobDto.options, by the names of the model's JobOptions)
 * and each object's (JobDto.objectOptions, by its source, by the names of the model's job object) through the console
 * of the program started inside the test JVM, and a real-time failover its selected point; a backup saved so runs with
 * them behind the licence check (as VmwareBehindLicenceRunTest runs its jobs). Runs read such a backup's
 * encryption change, its full backup day of the month and its data consistency check.
 */
class JobSettingsTest {

    /**
     * A nanoTime suffix makes every name created by this class unique per JVM. Lookups by name,
     * such as the TAG + "-vc" item in the failover test, therefore find only this run's objects.
     */
    private static final String TAG = "jst" + System.nanoTime();
    private static GenericResolver gr;
    /**
     * Vid of db-01 under this run's vCenter. It is used both as a job source and as the key of
     * objectOptions.
     */
    private static String vm;
    private static String credential;
    /**
     * Vid of esxi-01, which replication jobs use as their targetLuVid.
     */
    private static String hostVid;

    @BeforeAll
    static void setUp() throws Exception {
        gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc")
                    .setType(VmwareDiscoveryItem.TYPE.VC).setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local")
                    .setPassword("secret"));
            // The refresh fills the inventory so that db-01 can be found. Filtering by the
            // discovery item's id skips db-01 VMs left by other vCenters, and orElseThrow fails
            // the setup if the VM is absent.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            gr.read(() -> vm = gr.getAll(VirtualMachine.class).stream().filter(v -> di.getId().equals(v.getDiscoveryItem().getId())
                    && v.getName().equals("db-01")).map(InventoryTypeService::toVid).findFirst().orElseThrow());
            gr.read(() -> hostVid = InventoryTypeService.toVid(gr.getMultipleByAttribute(EsxHost.class, null, "name", "esxi-01.lab.local").stream()
                    .filter(h -> di.getId().equals(h.getDiscoveryItem().getId())).findFirst().orElseThrow()));
            // A password credential whose vid later goes into objectOptions as credentialVid and
            // sqlLogTruncationCredentialVid.
            credential = InventoryTypeService.toVid(gr.saveInNew(new Credential().setName(TAG).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("Administrator").setPassword("secret")));
            return null;
        });
    }

    private static JsonObject call(String method, String... args) throws Exception {
        // Sends an RPC to the JobManagement service and parses the reply. The assertion message is
        // the whole reply, so an error reply is shown when the test fails. The full object is
        // returned, and callers take "result" themselves.
        JsonObject answer = JsonParser.parseString(RunningProgram.inside().rpc("JobManagement", method, args)).getAsJsonObject();
        assertTrue(answer.has("result"), answer.toString());
        return answer;
    }

    @Test
    void savesAndReadsBackTheJobsAndEachObjectsSettings() throws Exception {
        String name = TAG + "-rb";
        // A job body without its braces, so the first save and the later edit send the same name,
        // type, sources and target, and the edit can add its own fields after it.
        String job = "\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[\"" + vm + "\"],"
                + "\"targetStorageVid\":\"" + InventoryTypeService.toVid(VmwareBehindLicenceRunTest.repository(TAG + "-rb")) + "\"";
        // save answers the new job's id as its result. Every option and object option is set here
        // so that the reads below can check each one round trips.
        long id = call("save", "{" + job + ",\"options\":{\"savepointRetentionMode\":\"EXACT\",\"maxSavepointCount\":2,"
                + "\"fileIndexing\":true,\"preScriptExecutionMode\":\"ALWAYS\",\"preScriptExecutionPath\":\"/opt/pre.sh\","
                + "\"preScriptTimeoutInSecs\":60,\"reIpRuleVidList\":[\"r1\",\"r2\"],\"realtimeReplicationJobRetention\":"
                + "{\"recoveryPointObjective\":15,\"journalSizeLimit\":20}},\"objectOptions\":{\"" + vm + "\":{\"credentialVid\":\""
                + credential + "\",\"appAwareEnabled\":true,\"exchangeLogTruncationEnabled\":true,\"sqlLogTruncationCredentialVid\":\""
                + credential + "\",\"targetInstanceType\":\"t3.micro\",\"rpo\":5,\"journalSize\":40}}}").get("result").getAsLong();

        JsonObject read = call("get", String.valueOf(id)).getAsJsonObject("result");
        JsonObject options = read.getAsJsonObject("options");
        assertEquals("EXACT", options.get("savepointRetentionMode").getAsString());
        assertEquals(2, options.get("maxSavepointCount").getAsInt());
        assertTrue(options.get("fileIndexing").getAsBoolean());
        assertEquals("/opt/pre.sh", options.get("preScriptExecutionPath").getAsString());
        // The list is compared as JSON text, so both its order and its contents must come back
        // unchanged.
        assertEquals("[\"r1\",\"r2\"]", options.get("reIpRuleVidList").toString());
        assertEquals(15, options.getAsJsonObject("realtimeReplicationJobRetention").get("recoveryPointObjective").getAsInt());
        // objectOptions is keyed by the source's vid, which is the same key the save used.
        JsonObject object = read.getAsJsonObject("objectOptions").getAsJsonObject(vm);
        assertEquals(credential, object.get("credentialVid").getAsString());
        assertTrue(object.get("appAwareEnabled").getAsBoolean() && object.get("exchangeLogTruncationEnabled").getAsBoolean());
        assertEquals("t3.micro", object.get("targetInstanceType").getAsString());
        assertEquals(40, object.get("journalSize").getAsInt());

        // an edit that changes the retention only leaves the other settings as they were; the list answers them too
        call("save", "{\"id\":" + id + "," + job + ",\"options\":{\"maxSavepointCount\":3}}");
        read = call("get", String.valueOf(id)).getAsJsonObject("result");
        assertEquals(3, read.getAsJsonObject("options").get("maxSavepointCount").getAsInt());
        assertEquals("EXACT", read.getAsJsonObject("options").get("savepointRetentionMode").getAsString());
        assertTrue(read.getAsJsonObject("options").get("fileIndexing").getAsBoolean());
        assertEquals(credential, read.getAsJsonObject("objectOptions").getAsJsonObject(vm).get("credentialVid").getAsString());
        // The job listing must carry the edited options as well, and is checked only by a text
        // match on the new count.
        assertTrue(call("getJobs", "\"" + name + "\"", "null", "null", "true", "0", "50").toString().contains("\"maxSavepointCount\":3"));
        // The job is removed by id so that its name does not remain among the test's jobs.
        call("remove", "false", "[" + id + "]");

        // a real-time failover answers the journal point it recovers its replica to
        long failover = call("save", "{\"name\":\"" + name + "-fo\",\"type\":\"REAL_TIME_REPLICA_FAILOVER\",\"hvType\":\"VMWARE\",\"sources\":[\""
                + vm + "\"],\"selectedRealtimeRecoveryPoint\":{\"uuid\":\"" + TAG + "-point\",\"timestamp\":1700000000000}}").get("result").getAsLong();
        JsonObject point = call("get", String.valueOf(failover)).getAsJsonObject("result").getAsJsonObject("selectedRealtimeRecoveryPoint");
        assertEquals(TAG + "-point", point.get("uuid").getAsString());
        assertEquals(1700000000000L, point.get("timestamp").getAsLong());
        call("remove", "false", "[" + failover + "]");
    }

    /** An edit that adds a NIC mapping to the job's existing object saves it (its given values current), and get answers it. */
    @Test
    void anEditAddsANicMappingToAnExistingObject() throws Exception {
        String job = "\"name\":\"" + TAG + "-nic\",\"type\":\"REPLICATION\",\"hvType\":\"VMWARE\",\"sources\":[\"" + vm + "\"],"
                + "\"targetLuVid\":\"" + hostVid + "\"";
        // The job is saved first with no object options, so the edit below targets an object that
        // already exists.
        long id = call("save", "{" + job + "}").get("result").getAsLong();
        call("save", "{\"id\":" + id + "," + job + ",\"objectOptions\":{\"" + vm + "\":{\"componentMappings\":[{\"sourceIdentifier\":"
                + "\"00:50:56:55:66:02\",\"type\":\"NORMAL\",\"targetNetworkVid\":\"" + TAG + "-net\"}]}}}");
        // Only the first mapping is read, because the edit sent exactly one.
        JsonObject mapping = call("get", String.valueOf(id)).getAsJsonObject("result").getAsJsonObject("objectOptions").getAsJsonObject(vm)
                .getAsJsonArray("componentMappings").get(0).getAsJsonObject();
        assertEquals(List.of("00:50:56:55:66:02", TAG + "-net"), List.of(mapping.get("sourceIdentifier").getAsString(),
                mapping.get("targetNetworkVid").getAsString()));
        call("remove", "false", "[" + id + "]");
    }

    /**
     * A backup of a Windows VM saved through the console with keep-2 retention, an encryption password the console
     * stored, a pre-script and file indexing, and a guest credential for the VM, runs the script, keeps two points
     * encrypted with that password (as the console answers them) and writes the index of the VM's files (which the
     * console's file search finds) through that credential.
     */
    @Test
    void runsABackupWithTheSettingsSavedThroughTheConsole() throws Exception {
        // The repository is created through VmwareBehindLicenceRunTest, which matches how that
        // test runs its jobs.
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG + "-run");
        // a file on db-01's guest drive (its emulated host folder)
        Path file = TransporterServiceEmulator.getTransporterEmulatorFolder("10.0.1.11").toPath().resolve("files/" + TAG + "/" + TAG + ".docx");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "indexed");
        // The marker sits in a fresh temp folder. The script appends one "pre" line to it each
        // time it runs, so the line count equals the number of runs.
        Path marker = Files.createTempDirectory(TAG).resolve("ran");
        Path script = Files.writeString(marker.resolveSibling("pre.sh"), "#!/bin/sh\necho pre >> " + marker + "\n");
        // The script must be executable for the run to start it.
        script.toFile().setExecutable(true);
        // Creates the encryption password as a credential through CredentialManagement. Its id is
        // spliced unquoted into the JSON as a number and parsed with Long.valueOf later.
        String password = JsonParser.parseString(RunningProgram.inside().rpc("CredentialManagement", "createCredential",
                "{\"type\":\"PASSWORD\",\"username\":\"" + TAG + "-enc\",\"password\":\"s3cret\"}")).getAsJsonObject()
                .getAsJsonObject("result").get("id").getAsString();
        long id = call("save", "{\"name\":\"" + TAG + "-run\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[\"" + vm + "\"],"
                + "\"targetStorageVid\":\"" + InventoryTypeService.toVid(repository) + "\",\"options\":{\"savepointRetentionMode\":\"EXACT\","
                + "\"maxSavepointCount\":2,\"encryptionPasswordId\":" + password + ",\"preScriptExecutionMode\":\"ALWAYS\",\"preScriptExecutionPath\":\"" + script + "\","
                + "\"preScriptBehavior\":\"WAIT\",\"preScriptTimeoutInSecs\":60,\"fileIndexing\":true},\"objectOptions\":{\"" + vm + "\":{\"credentialVid\":\""
                + credential + "\",\"appAwareEnabled\":true}}}").get("result").getAsLong();
        // Maps the new job's objects; the runs below depend on it.
        ict();
        for (int i = 0; i < 3; i++) {
            // With EXACT retention and a count of 2, three successful runs leave two kept points.
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(id).getState());
        }
        // Three runs with mode ALWAYS must give exactly three "pre" lines.
        assertEquals(List.of("pre", "pre", "pre"), Files.readAllLines(marker));
        // Waits for the console's file search for the quoted file name; at least one hit shows the
        // guest file was indexed.
        JsonObject found = GlobalSearchFileIndexingTest.finished(RunningProgram.inside(), "\"" + TAG + ".docx\"");
        assertTrue(found.getAsJsonArray("list").size() > 0, found.toString());
        // the points kept, those encrypted with the password, and the backup
        Object[] kept = ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                BackupObject bo = gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, repository.getId())).get(0);
                long count = 0;
                long encrypted = 0;
                for (Savepoint sp : bo.getSavepoints()) {
                    if (sp.getExpirationDate() == null || sp.getExpirationDate().isAfter(DatetimeUtils.getCurrentDatetime())) {
                        count++;
                        encrypted += ProgramInside.bean(SavepointEncryptionOptionsService.class).isMatchedPasswordSavepoint(sp, Long.valueOf(password)) ? 1 : 0;
                    }
                }
                // Returns the two counts and the backup object's vid, which the console call below
                // takes as its argument.
                return (T) new Object[] {count, encrypted, InventoryTypeService.toVid(bo)};
            }
        }));
        assertEquals(List.of(2L, 2L), List.of(kept[0], kept[1]), "points kept, encrypted with the password");
        String points = RunningProgram.inside().rpc("BackupManagement", "getSavepoints", "\"" + kept[2] + "\"");
        // Both checks are needed because "NOT_ENCRYPTED" contains "ENCRYPTED", so the first alone
        // would also pass for an unencrypted point.
        assertTrue(points.contains("\"encryptionState\":\"ENCRYPTED\"") && !points.contains("NOT_ENCRYPTED"), points);
    }

    /**
     * A failover saved through the console with a re-IP rule, and for the replica re-IP with the re-IP credential,
     * runs the network configuration of the replica's guest as that credential's account.
     */
    @Test
    void failsOverWithTheReIpSavedThroughTheConsole() throws Exception {
        // Same host name as the vCenter registered in setUp.
        String vc = TAG + "-vc.lab.local";
        String name = TAG + "-reip";
        // Adds a new VM to that vCenter's emulated inventory, so the failover works on a replica
        // of its own.
        VsphereInventory.addVm(vc, "vm-" + name, name, "vm-100", null, true);
        VmwareBehindLicenceRunTest.repository(name);
        String source = ProgramInside.system(() -> {
            VmwareDiscoveryItem di = gr.getMultipleByAttribute(VmwareDiscoveryItem.class, null, "name", TAG + "-vc").get(0);
            // A refresh is needed before the new VM can be found by name below.
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return InventoryTypeService.toVid(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", name).get(0));
        });
        long replication = call("save", "{\"name\":\"" + name + "\",\"type\":\"REPLICATION\",\"hvType\":\"VMWARE\",\"sources\":[\""
                + source + "\"],\"targetLuVid\":\"" + hostVid + "\"}").get("result").getAsLong();
        // Maps the replication job's objects before its run.
        ict();
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(replication).getState());
        String[] replica = ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                // The replica is the target of the job's first object. Its vid becomes the
                // failover source, and its morId locates it in the emulated inventory.
                String vid = gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replication)).get(0).getTargetVid();
                return (T) new String[] {vid, ((VirtualMachine) InventoryUtils.get(gr, vid)).getMorId()};
            }
        }));
        // the replica's guest has a static address that the rule matches
        VsphereInventory.entity(vc, replica[1]).attributes.put("guestNic", "00:50:56:aa:00:01 10.0.1.20/24");
        // Saves the rule, which maps 10.0.1.* to 10.0.2.*, and the credential whose username (name
        // + "-op") the final assertion looks for among the guest processes' owners.
        String[] reIp = ProgramInside.system(() -> new String[] {
                InventoryTypeService.toVid(gr.saveInNew(new ReIpRule().setSourceIp("10.0.1.*").setSourceSubnetMask("255.255.255.0")
                        .setTargetIp("10.0.2.*").setTargetSubnetMask("255.255.255.0"))),
                InventoryTypeService.toVid(gr.saveInNew(new Credential().setName(name).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                        .setUsername(name + "-op").setPassword("secret")))});
        // The failover's source and its objectOptions key are both the replica vid, and reIpMode
        // ALWAYS selects the rule.
        long failover = call("save", "{\"name\":\"" + name + "-fo\",\"type\":\"REPLICA_FAILOVER\",\"hvType\":\"VMWARE\",\"sources\":[\""
                + replica[0] + "\"],\"options\":{\"reIpMode\":\"ALWAYS\",\"reIpRuleVidList\":[\"" + reIp[0] + "\"]},\"objectOptions\":{\""
                + replica[0] + "\":{\"reipEnabled\":true,\"reipCredentialVid\":\"" + reIp[1] + "\"}}}").get("result").getAsLong();
        ict();
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(failover).getState());
        assertTrue(VsphereInventory.vm(vc, replica[1]).guestProcesses.values().stream().anyMatch(p -> (name + "-op").equals(p.getOwner())),
                "the re-IP ran in the replica's guest as the re-IP account");
    }

    /** A backup whose encryption password the console changes makes a full backup, with EventBecr001, on its next run. */
    @Test
    void anEncryptionPasswordChangeMakesAFullBackup() throws Exception {
        // element 0 is the job JSON body and element 1 is the repository id, as built by
        // backupKeepingFulls.
        String[] backup = backupKeepingFulls(TAG + "-enc");
        String[] passwords = new String[2];
        // Two separate credentials, so the edit below really changes the password.
        for (int i = 0; i < 2; i++) {
            passwords[i] = JsonParser.parseString(RunningProgram.inside().rpc("CredentialManagement", "createCredential", "{\"type\":\"PASSWORD\","
                    + "\"username\":\"" + TAG + "-enc" + i + "\",\"password\":\"s3cret" + i + "\"}")).getAsJsonObject().getAsJsonObject("result").get("id").getAsString();
        }
        long id = call("save", "{" + backup[0] + ",\"options\":{\"encryptionPasswordId\":" + passwords[0] + "}}").get("result").getAsLong();
        ict();
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(id).getState());
        // The edit keeps the same body and changes only encryptionPasswordId.
        call("save", "{\"id\":" + id + "," + backup[0] + ",\"options\":{\"encryptionPasswordId\":" + passwords[1] + "}}");
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(id).getState());
        // points sorts oldest first, so both the first point and the one made after the change
        // must be FULL.
        assertEquals("[FULL, FULL]", points(backup[1], sp -> sp.getType().name()).toString());
        List<Event> events = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", id));
        // The job's events must include the one registered under EventBecr001's name.
        assertTrue(events.stream().anyMatch(e -> EventService.getName(EventBecr001.class).equals(e.getName())), events.toString());
    }

    /** A full backup set for a day of the month (today's) is made on that day. */
    @Test
    void aFullBackupSetForTodaysDayOfTheMonthIsMadeToday() throws Exception {
        String[] backup = backupKeepingFulls(TAG + "-day");
        // Sets today's day of the month, so each run today falls on the day set for a full backup.
        long id = call("save", "{" + backup[0] + ",\"options\":{\"fullBackupRunSettingsType\":\"DAY\",\"fullBackupDayOfMonth\":"
                + DateTime.now().getDayOfMonth() + "}}").get("result").getAsLong();
        ict();
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(id).getState());
        // Moves the first point back one day before the second run, and both points are then
        // expected to be FULL.
        backdatePoints(backup[1], DateTime.now().minusDays(1));
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(id).getState());
        assertEquals("[FULL, FULL]", points(backup[1], sp -> sp.getType().name()).toString());
    }

    /**
     * After the console's enableDataConsistencyCheck (db-01 has a change tracking state and a point older than
     * the product's update) the next run reads the VM whole, and the switch is off after that run succeeded.
     */
    @Test
    void theRunAfterADataConsistencyCheckIsEnabledReadsTheVmWhole() throws Exception {
        String[] backup = backupKeepingFulls(TAG + "-dcc");
        long id = call("save", "{" + backup[0] + "}").get("result").getAsLong();
        ict();
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(id).getState());
        // its point made before the product's update (which the program records when it updates)
        backdatePoints(backup[1], new DateTime(2000, 1, 1, 0, 0));
        call("enableDataConsistencyCheck", String.valueOf(id));
        // The console call must set the switch on the job's first object before the run.
        assertEquals(Boolean.TRUE, checkEnabled(id));
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(id).getState());
        // A successful run turns the switch back off.
        assertEquals(Boolean.FALSE, checkEnabled(id));
        // Points are sorted oldest first, so get(1) is the point made by the run after the check
        // was enabled.
        List<String> points = points(backup[1], Savepoint::getUuid);
        String repository = ProgramInside.system(() -> gr.get(BackupRepository.class, Long.valueOf(backup[1])).getPath());
        List<String> read = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(repository))) {
            // Only files whose parent folder is named by that point's uuid are read, which
            // restricts the check to the second point's disk copies.
            for (Path disk : files.filter(f -> f.getParent().getFileName().toString().equals(points.get(1))).toList()) {
                // the emulated copy names the change tracking state it read the changes since, or that it read the disk whole
                Files.readAllLines(disk).stream().filter(line -> line.startsWith("changedSince=")).forEach(read::add);
            }
        }
        // Every changedSince line of that point, after duplicates are removed, must say the disk
        // was read whole.
        assertEquals(List.of("changedSince=none (read whole)"), read.stream().distinct().toList());
    }

    /**
     * A ruleset backup keeping points immutable 2 days, run on three days (its points dated back a day before each
     * run), has the last two days' points immutable in the console on a repository with object lock; a forever incremental
     * repository with the immutability flag locks none.
     */
    @Test
    void aRulesetBackupKeepsEachPointImmutableForItsDaysOnARepositoryWithObjectLock() throws Exception {
        // One repository keeps fulls and the other, made plainly, is the forever incremental one;
        // both get the immutability flags below.
        String[] locking = backupKeepingFulls(TAG + "-imm");
        String forever = String.valueOf(VmwareBehindLicenceRunTest.repository(TAG + "-imm-fi").getId());
        ProgramInside.system(() -> {
            // Both repositories get support and desired set to true, but only the locking one is
            // refreshed.
            gr.write(() -> List.of(locking[1], forever).forEach(r -> gr.save(gr.get(BackupRepository.class, Long.valueOf(r))
                    .setBackupImmutabilitySupport(true).setBackupImmutabilitySupportDesired(true))));
            // its refresh after the storage type change reads the repository's clock: object lock
            ProgramInside.bean(BackupDiscoveryService.class).discoverRefresh(gr.get(BackupRepository.class, Long.valueOf(locking[1])));
            return null;
        });
        // The same RULESET options go to both jobs, with points kept immutable for 2 days.
        String options = ",\"options\":{\"savepointRetentionMode\":\"RULESET\",\"keepDayCount\":7,\"keepWeekCount\":2,\"keepImmutableCount\":2}}";
        long[] jobs = {call("save", "{" + locking[0] + options).get("result").getAsLong(), call("save", "{\"name\":\"" + TAG + "-imm-fi\",\"type\":\"BACKUP\","
                + "\"hvType\":\"VMWARE\",\"sources\":[\"" + vm + "\"],\"targetStorageVid\":\"" + ProgramInside.system(() -> InventoryTypeService.toVid(
                gr.get(BackupRepository.class, Long.valueOf(forever)))) + "\"" + options).get("result").getAsLong()};
        ict();
        // Each iteration first moves every existing point's created time and immutability expiry
        // back one day and then runs both jobs. On iteration 0 there is nothing to move and point
        // A is made. On iteration 1, A becomes a day old and B is made. On iteration 2, A is two
        // days old, B is one day old, and C is made. So A's two days are over while B and C are
        // still inside theirs.
        for (int day = 0; day < 3; day++) {
            ProgramInside.system(() -> {
                gr.write(() -> gr.getAll(BackupObject.class).stream().filter(bo -> List.of(locking[1], forever).contains(String.valueOf(bo.getRepository().getId())))
                        .flatMap(bo -> bo.getSavepoints().stream()).forEach(sp -> gr.save(sp.setCreated(sp.getCreated().minusDays(1))
                                .setImmutableExpired(sp.getImmutableExpired() == null ? null : sp.getImmutableExpired().minusDays(1)))));
                return null;
            });
            for (long job : jobs) {
                assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(job).getState());
            }
        }
        String bo = ProgramInside.system(() -> InventoryTypeService.toVid(gr.getMultipleByAttribute(BackupObject.class, null, "repository",
                gr.get(BackupRepository.class, Long.valueOf(locking[1]))).get(0)));
        List<String> console = new ArrayList<>();
        JsonParser.parseString(RunningProgram.inside().rpc("BackupManagement", "getSavepoints", "\"" + bo + "\"")).getAsJsonObject().getAsJsonArray("result")
                .forEach(dto -> console.add(dto.getAsJsonObject().get("immutableSavepoint").getAsString()));
        // Matches A not immutable and B and C immutable, oldest first.
        assertEquals(List.of("false", "true", "true"), console, "immutable in the console, oldest first");
        // Every point in the forever incremental repository must have a null expiry, printed as
        // "null".
        assertEquals("[null, null, null]", points(forever, sp -> String.valueOf(sp.getImmutableExpired())).toString());
    }

    /**
     * A backup keeping its 3 newest points and points immutable 2 days makes its new point immutable for 2 days on a
     * repository with object lock.
     */
    @Test
    void aBackupKeepingNPointsKeepsItsNewPointImmutableForItsDays() throws Exception {
        String[] locking = backupKeepingFulls(TAG + "-immn");
        ProgramInside.system(() -> {
            gr.write(() -> gr.save(gr.get(BackupRepository.class, Long.valueOf(locking[1])).setBackupImmutabilitySupport(true)
                    .setBackupImmutabilitySupportDesired(true)));
            // The refresh makes the repository report object lock, as in the ruleset test.
            ProgramInside.bean(BackupDiscoveryService.class).discoverRefresh(gr.get(BackupRepository.class, Long.valueOf(locking[1])));
            return null;
        });
        long job = call("save", "{" + locking[0] + ",\"options\":{\"savepointRetentionMode\":\"EXACT\",\"maxSavepointCount\":3,"
                + "\"keepImmutableCount\":2}}").get("result").getAsLong();
        ict();
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(job).getState());
        // The single point's expiry must equal its created time plus two days, to the millisecond;
        // any other expiry is printed so a failure shows it.
        assertEquals(List.of("immutable 2 days"), points(locking[1], sp -> sp.getImmutableExpired() == null ? "not immutable"
                : sp.getImmutableExpired().getMillis() == sp.getCreated().plusDays(2).getMillis() ? "immutable 2 days" : "until " + sp.getImmutableExpired()));
    }

    /** A backup of db-01 (the job's JSON) into a new repository that keeps full backups (its id). */
    private static String[] backupKeepingFulls(String name) throws Exception {
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(name);
        ProgramInside.system(() -> {
            gr.write(() -> {
                // The repository is switched to incremental with full backups before any job uses
                // it.
                gr.save(gr.get(BackupRepository.class, repository.getId()).setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS));
            });
            return null;
        });
        // Returns the job body without braces, targeting the new repository, together with the
        // repository's id as a string.
        return new String[] {"\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[\"" + vm + "\"],\"targetStorageVid\":\""
                + InventoryTypeService.toVid(repository) + "\"", String.valueOf(repository.getId())};
    }

    /** What the given function reads of each point of the repository's backup, oldest first. */
    private static List<String> points(String repositoryId, java.util.function.Function<Savepoint, String> read) throws Exception {
        return ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // Takes the repository's first backup object, which assumes the repository holds
                // only one, and sorts its points by creation time before mapping them.
                return (T) gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, Long.valueOf(repositoryId))).get(0)
                        .getSavepoints().stream().sorted(java.util.Comparator.comparing(Savepoint::getCreated)).map(read).toList();
            }
        }));
    }

    /** The points of the repository's backup as made on the given day. */
    private static void backdatePoints(String repositoryId, DateTime day) throws Exception {
        ProgramInside.system(() -> {
            // Every point of the repository's first backup object gets the same created time.
            gr.write(() -> gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, Long.valueOf(repositoryId))).get(0)
                    .getSavepoints().forEach(sp -> gr.save(sp.setCreated(day))));
            return null;
        });
    }

    private static Boolean checkEnabled(long jobId) throws Exception {
        // Reads the flag from the job's first object; this works because the tests that call it
        // save jobs with a single source.
        return ProgramInside.system(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)).get(0)
                .getDataConsistencyCheckEnabled());
    }

    /** The inventory check after a vCenter and a repository refresh, which maps the disks and NICs of the jobs' VMs. */
    private static void ict() throws Exception {
        ProgramInside.system(() -> {
            // Runs runIctOnAllJobs for VMware once for each of these two reasons, in this order;
            // tests call this after saving jobs and before running them.
            for (IctService.REASON reason : new IctService.REASON[] {IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    IctService.REASON.AFTER_REPOSITORY_DISCOVERY}) {
                ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.VMWARE));
            }
            return null;
        });
    }
}
