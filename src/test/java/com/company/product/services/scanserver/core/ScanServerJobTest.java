/*
 * Drives the scan server service against emulated transporter hosts: a helper builds a local
 * repository on an emulated transporter holding one VMware recovery point, and the tests open
 * agent and disk mount sessions, mount and scan disks, manage scan servers through console RPC
 * calls and check slot counting. Each emulated host is a folder: its services file decides which
 * antivirus appears to run, its failing-commands file makes the listed commands fail, and its
 * command log records what was run. Sessions opened through RtsItemRecoveryService are closed with
 * ScanServerService.cleanup, which the first test checks by expecting both session contexts to be
 * gone.
 */
package com.company.product.services.scanserver.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.flr.FileScripts;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.sevenZip.SevenZipUtils;

/**
 * Behind the licence check of the recovery run (its malware scan step is the first call past it): a backup's
 * recovery point, in a local repository of an emulated transporter, is opened and scanned as the scan step does on the
 * default scan server (the repository's transporter, whose emulated host runs Clam AV).
 */
class ScanServerJobTest {

    @Test
    void recoveryPointIsScannedOnTheDefaultScanServer() throws Exception {
        // The nanoTime suffix keeps the transporter, repository and host folder of this test apart
        // from the other tests'.
        String name = "ssj-" + System.nanoTime();
        // backup returns the one stored backup object; the temporary folder becomes the repository
        // path.
        BackupObject bo = backup(name, Files.createTempDirectory(name).toFile());
        // get(0) relies on the helper writing exactly one recovery point.
        Savepoint sp = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo)).get(0);
        // The scan service requests take inventory ids rather than objects, so both are converted
        // once here.
        String boVid = InventoryTypeService.toVid(bo);
        String spVid = InventoryTypeService.toVid(sp);
        ScanServerService service = ProgramInside.bean(ScanServerService.class);
        RtsItemRecoveryService rts = ProgramInside.bean(RtsItemRecoveryService.class);
        // The folder is named after the transporter host the helper registers (name + ".emu"), so
        // files written here change what that host appears to run.
        File host = TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu");
        Files.createDirectories(host.toPath());
        // A running clamav-daemon service line makes the host look like it runs Clam AV; the file
        // is deleted later to reach the no-antivirus case.
        Files.writeString(host.toPath().resolve(TransporterServiceEmulator.SERVICES_FILE), "clamav-daemon.service loaded active running Clam AntiVirus\n");
        // The default id makes the repository's transporter the scan server, instead of a stored
        // scan server record.
        Long defaultServer = ScanServerServiceConstants.SCAN_SERVER_DEFAULT;

        // The agent session is opened first; its uuid is then passed to mountDisks,
        // getDisksToScan, the scan request and cleanup.
        String agent = ProgramInside.system(() -> rts.createAgentSession(service.createAgentRequest(boVid, spVid, defaultServer, null)).getSessionUuid());
        // The disk mount session exposes the point's disks; its mount result supplies the disk
        // uuids selected below.
        OpenSessionResultDto opened = ProgramInside.system(() -> service.createDiskMountSession(bo, spVid, boVid, CommonConstants.HvType.VMWARE));
        Map<String, String> disks = ProgramInside.system(() -> {
            // Every disk the mount result lists is selected, by its uuid.
            String[] selected = Arrays.stream(rts.getDiskMountResult(opened.getSessionUuid(), opened.getOperationId()).getObjects())
                    .map(VirtualMountDisk::getUuid).toArray(String[]::new);
            ScanServerDiskMountResponse mounted = service.mountDisks(agent, opened.getSessionUuid(), selected);
            // The mount response's reason is used as the assertion message, so a failed mount
            // reports why it failed.
            assertFalse(mounted.getDiskMountResponse().isFailed(), mounted.getDiskMountResponse().getReason());
            // The keys of the returned map are the paths handed to the antivirus, as the command
            // log check below expects clamscan to run on the first key.
            return service.getDisksToScan(agent, opened.getSessionUuid(), mounted, JobOptions.SCAN_TYPE.DEEP);
        });
        assertFalse(disks.isEmpty());
        // The same request is sent for all three scans; only the host's files change between them,
        // which is what turns the result from clean to infected to error.
        ScanDisksRequest request = new ScanDisksRequest().setAgentSession(agent).setScanType(JobOptions.SCAN_TYPE.DEEP).setDisks(disks)
                .setBackupName(bo.getName()).setJobObjectVid(boVid);

        // clean
        ScanDiskResponse clean = ProgramInside.system(() -> service.scanDisks(List.of(request))).get(0);
        // The response reason is the failure message, so an unexpected type shows why the scan did
        // not succeed.
        assertEquals(ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS, clean.getType(), clean.getReason());
        assertEquals("Clam AV", clean.getAvName());
        assertFalse(clean.isFailed());
        String commands = Files.readString(host.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE));
        // The log must hold the quoted clamscan path with -r -i on the first disk path; the whole
        // log is printed when it does not.
        assertTrue(commands.contains("'/usr/bin/clamscan' -r -i '" + disks.keySet().iterator().next() + "'"), commands);

        // infected: Clam AV ends with exit code 1
        Files.writeString(host.toPath().resolve(TransporterServiceEmulator.FAILING_COMMANDS_FILE), "'/usr/bin/clamscan'\n");
        // With clamscan listed as failing, its exit is read as a found virus, so the result is
        // INFECTED and counts as failed.
        ScanDiskResponse infected = ProgramInside.system(() -> service.scanDisks(List.of(request))).get(0);
        assertEquals(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED, infected.getType());
        assertTrue(infected.isFailed());
        assertEquals("Clam AV: virus found", infected.getReason());
        // A scan log made for the default server id carries the default scan server name.
        assertEquals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT_NAME, service.createScanLog(defaultServer, infected, true).getScanServerName());

        // no antivirus runs on the host: an error without an antivirus name (the scan server counts as not available)
        Files.delete(host.toPath().resolve(TransporterServiceEmulator.SERVICES_FILE));
        // With the services file gone, no antivirus is found: the result is an error with no
        // antivirus name and the ANTIVIRUS_NOT_RUN reason.
        ScanDiskResponse noAv = ProgramInside.system(() -> service.scanDisks(List.of(request))).get(0);
        assertEquals(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR, noAv.getType());
        assertNull(noAv.getAvName());
        assertEquals(ScanServerServiceConstants.REASON.ANTIVIRUS_NOT_RUN.getDescription(), noAv.getReason());

        ProgramInside.system(() -> {
            // cleanup receives both session uuids; the checks after it expect no context left for
            // either.
            service.cleanup(List.of(opened.getSessionUuid()), List.of(agent), defaultServer);
            return null;
        });
        assertNull(rts.getSessionContext(agent));
        assertNull(rts.getSessionContext(opened.getSessionUuid()));
    }

    /** The disks of a disk mount session are mounted on the machine of the agent session they are mounted for. */
    @Test
    void disksAreMountedOnTheAgentMachine() throws Exception {
        String name = "ssm-" + System.nanoTime();
        BackupObject bo = backup(name, Files.createTempDirectory(name).toFile());
        ScanServerService service = ProgramInside.bean(ScanServerService.class);
        // The session is opened from the backup object with null point and object ids, and its
        // context is read directly so the disks can be mounted through DiskMountSessionService
        // itself.
        OpenSessionResultDto opened = ProgramInside.system(() -> service.createDiskMountSession(bo, null, null, CommonConstants.HvType.VMWARE));
        DiskMountSessionContext context = (DiskMountSessionContext) ProgramInside.bean(RtsItemRecoveryService.class).getSessionContext(opened.getSessionUuid());
        // The agent context is built by hand for a host other than the repository's transporter,
        // so finding the volumes in that host's mounts file shows they went to the agent's
        // machine.
        AgentSessionContext agent = new AgentSessionContext().setHostInfo(new HostInfo(name + "-agent.emu", null, null, HostInfo.OS_TYPE.LINUX));
        DiskMountResponse mounted = ProgramInside.system(() -> ProgramInside.bean(DiskMountSessionService.class)
                .mountDisks(context, agent, null, new MountDisksRequestDto()));
        File mounts = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(name + "-agent.emu"), FileScripts.MOUNTS_FILE);
        // Every volume the response reports must be listed in that host's mounts file; the message
        // names the volumes otherwise.
        assertTrue(mounts.isFile() && Files.readAllLines(mounts.toPath()).containsAll(mounted.getVolumes()), "not mounted there: " + mounted.getVolumes());
        ProgramInside.system(() -> {
            // Only the disk mount session is closed, since the agent context was built by hand and
            // never opened as a session.
            service.cleanup(List.of(opened.getSessionUuid()), List.of(), null);
            return null;
        });
    }

    /** From the console: a Linux scan server is added, listed without its password, edited and removed. */
    @Test
    void scanServerIsAddedListedEditedAndRemovedFromTheConsole() throws Exception {
        String name = "ssc-" + System.nanoTime();
        // The console calls go through RPC with JSON text in and out, as a client would send them.
        RunningProgram console = RunningProgram.inside();
        String server = "{\"name\":\"" + name + "\",\"platform\":\"LINUX\",\"host\":\"" + name + ".emu\",\"loadFactor\":2,"
                + "\"credential\":{\"type\":\"PASSWORD\",\"username\":\"scan\",\"password\":\"p4ss\"}}";
        // The regex keeps only the digits after "result": in the reply, which are the new server's
        // id.
        String id = console.rpc("ScanServerManagement", "saveScanServer", server).replaceAll("(?s).*\"result\":(\\d+).*", "$1");
        String list = console.rpc("ScanServerManagement", "getScanServers");
        // The listing must show the name and username but never the password text.
        assertTrue(list.contains("\"name\":\"" + name + "\"") && list.contains("\"username\":\"scan\"") && !list.contains("p4ss"), list);
        // Inserting the id before the name makes this save an update; the password is replaced by
        // a placeholder and the load factor raised to 3.
        console.rpc("ScanServerManagement", "saveScanServer", server.replace("{\"name\"", "{\"id\":" + id + ",\"name\"")
                .replace("p4ss", "$FAKE_PASSWORD$").replace("\"loadFactor\":2", "\"loadFactor\":3"));
        // Read from the store rather than the listing, because the listing hides the password.
        ScanServer saved = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(ScanServer.class, Long.valueOf(id)));
        assertEquals(3, saved.getLoadFactor());
        // Saving with the placeholder must leave the stored password as it was rather than
        // overwrite it.
        assertEquals("p4ss", saved.getPassword(), "the stored password is kept");
        console.rpc("ScanServerManagement", "removeScanServer", id);
        assertFalse(console.rpc("ScanServerManagement", "getScanServers").contains(name));
    }

    /**
     * A stored Windows scan server (an emulated Windows machine running Windows Defender): added and listed from
     * the console, its antivirus found from the console through the agent installed on it over SMB from the package
     * storage's agent package, the malware scans of a recovery job saved from the console and of a disk mount recovery run
     * on it, and removed.
     */
    @Test
    void recoveryPointIsScannedOnAStoredWindowsScanServer() throws Exception {
        String name = "ssw-" + System.nanoTime();
        BackupObject bo = backup(name, Files.createTempDirectory(name).toFile());
        File host = TransporterServiceEmulator.getTransporterEmulatorFolder(name + "-av.emu");
        Files.createDirectories(host.toPath());
        // A WinDefend service line makes the emulated host look like it runs Windows Defender.
        Files.writeString(host.toPath().resolve(TransporterServiceEmulator.SERVICES_FILE), "SERVICE_NAME: WinDefend\r\n");
        // The agent package installed over SMB is read from the package storage folder; it is
        // created only when missing, as a 7z holding a placeholder bhsvc.exe, so an existing
        // package is left in place.
        File agentPackage = new File(ProgramInside.bean(PackageStorageService.class).getStorageFolder(), "agent-windows-x86.7z");
        if (!agentPackage.isFile()) {
            SevenZipUtils.compress(agentPackage.getPath(), new File[] {Files.writeString(Files.createTempDirectory(name).resolve("bhsvc.exe"), "agent").toFile()});
        }
        RunningProgram console = RunningProgram.inside();
        // The host name ends in "-av.emu", matching the folder prepared above, so the agent
        // install and scans land in that folder.
        String id = console.rpc("ScanServerManagement", "saveScanServer", "{\"name\":\"" + name + "\",\"platform\":\"WINDOWS\",\"host\":\"" + name
                + "-av.emu\",\"loadFactor\":1,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"administrator\",\"password\":\"p4ss\"}}")
                .replaceAll("(?s).*\"result\":(\\d+).*", "$1");
        assertTrue(console.rpc("ScanServerManagement", "getScanServers").contains("\"name\":\"" + name + "\",\"platform\":\"WINDOWS\""));
        // Testing the antivirus from the console installs the agent and looks for an antivirus;
        // the reply must report success and the Windows Defender name.
        String tested = console.rpc("ScanServerManagement", "testAntivirusAvailable", "{\"scanServerId\":" + id + "}");
        assertTrue(tested.contains("\"isSuccess\":true") && tested.contains("\"name\":\"Windows Defender\""), tested);

        // a recovery of the point with a malware scan on the scan server, saved and read back from the console's job editor:
        // its run, behind the licence check, scans the point's disks there (the result recorded as the job's event)
        String scan = "\"scanServerId\":" + id + ",\"scanType\":\"DEEP\",\"scanMalwareDetection\":\"FAIL\"";
        // The recovery job has the backup object as its only source; its id is taken from the
        // reply with the same regex as the scan server's.
        String jobId = console.rpc("JobManagement", "save", "{\"name\":\"" + name + "\",\"type\":\"RECOVERY_VMS\",\"hvType\":\"VMWARE\","
                + "\"sources\":[\"" + InventoryTypeService.toVid(bo) + "\"]," + scan + "}").replaceAll("(?s).*\"result\":(\\d+).*", "$1");
        assertTrue(console.rpc("JobManagement", "get", jobId).contains(scan));
        PhysicalJobRunTest.run(Long.parseLong(jobId));
        // The events recorded for the job are read by jobId; the run must have recorded one named
        // mal01, and the message lists the names found otherwise.
        List<String> events = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).getMultipleByAttribute(Event.class, null,
                "jobId", Long.valueOf(jobId))).stream().map(Event::getName).toList();
        assertTrue(events.contains("mal01"), "no malware found: " + events);
        // The command log must show the Windows Defender command line, so the scan ran on the
        // stored server and not on the transporter.
        assertTrue(Files.readString(host.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE)).contains("MpCmdRun.exe\" -Scan"));
        // The smb/.services folder of the host must be empty after the run, which the test takes
        // as the agent having been removed.
        assertEquals(0, new File(host, "smb/.services").list().length, "the agent is removed after the scan");

        // a disk mount recovery of the point (to the repository's transporter) scans it on the scan server its malware detection names
        Files.delete(host.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE));
        ScanServerService service = ProgramInside.bean(ScanServerService.class);
        // The command log was deleted just before, so a scan command in it afterwards can only
        // come from this mount recovery; the operation object collects its outcome and reason.
        ItemRecoveryOperation mount = new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
        ProgramInside.system(() -> {
            // The agent session is on the default scan server, the repository's transporter, while
            // the malware detection below names the stored Windows server, which must be the one
            // that runs the scan.
            String target = ProgramInside.bean(RtsItemRecoveryService.class).createAgentSession(service.createAgentRequest(InventoryTypeService.toVid(bo),
                    null, ScanServerServiceConstants.SCAN_SERVER_DEFAULT, null)).getSessionUuid();
            String disks = service.createDiskMountSession(bo, null, null, CommonConstants.HvType.VMWARE).getSessionUuid();
            service.scanDisks(new MountDisksRequestDto().setAgentSession(target).setDiskMountSession(disks)
                    .setMalwareDetectionDto(new MalwareDetectionDto().setScanServerId(Long.valueOf(id))), mount);
            // Both sessions are closed inside the same system block that opened them.
            service.cleanup(List.of(disks), List.of(target), null);
            return null;
        });
        // Success alone is not enough: the command log must also show the scan ran on the stored
        // server; the operation's reason is the failure message.
        assertTrue(mount.isSucceeded() && Files.readString(host.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE))
                .contains("MpCmdRun.exe\" -Scan"), mount.getReason());

        // Removal by id must drop the server from the console listing.
        console.rpc("ScanServerManagement", "removeScanServer", id);
        assertFalse(console.rpc("ScanServerManagement", "getScanServers").contains(name));
    }

    /** A registered scan server takes at most its load factor of scans at once; an unknown one is refused. */
    @Test
    void scanServerSlotsFollowItsLoadFactor() throws Exception {
        ScanServerService service = ProgramInside.bean(ScanServerService.class);
        String name = "ssl-" + System.nanoTime();
        // A load factor of 1 gives the server a single scan slot.
        ScanServer server = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).saveInNew(new ScanServer().setName(name)
                .setHost(name + ".emu").setPlatform(CommonConstants.PLATFORM.LINUX).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername("scan").setPassword("p").setLoadFactor(1).setAdded(DateTime.now())));
        // Trace with one slot: the first register takes it (true), the second without force is
        // refused (false), and the third with true is accepted although the slot is taken, so two
        // registrations are held.
        assertTrue(service.registerScanServer(server.getId(), false));
        assertFalse(service.registerScanServer(server.getId(), false));
        assertTrue(service.registerScanServer(server.getId(), true));
        // Two unregisters release both held registrations, so the plain register that follows gets
        // the slot again.
        service.unregisterScanServer(server.getId(), null, true);
        service.unregisterScanServer(server.getId(), null, true);
        assertTrue(service.registerScanServer(server.getId(), false));
        // An agent request for a stored server carries that server's credential, here its
        // username.
        assertEquals("scan", ProgramInside.system(() -> service.createAgentRequest(null, null, server.getId(), null)).getCredential().getUsername());
        // -1 names no stored server, so registering throws even with the second argument true.
        assertThrows(ScanServerServiceException.class, () -> service.registerScanServer(-1L, true));
    }

    /** A local repository through an emulated transporter, holding a VMware backup with a recovery point. */
    private static BackupObject backup(String name, File folder) throws Exception {
        BackupRepository br = ProgramInside.system(() -> {
            // The transporter's host is name + ".emu" on port 9446, the same host folder that the
            // scan tests write the services file into.
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            // The transporter is discovered before the repository is created on it by its id.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            request.setTransporterId(th.getId()).setName(name).setType(BackupRepository.TYPE.LOCAL).setPath(folder.getPath()).setPreventModification(false);
            BackupRepository created = ProgramInside.bean(BackupService.class).create(request);
            // The repository is created and then attached, and the created record is returned for
            // its id and uuid.
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(created));
            return created;
        });
        // The recovery point is written through the emulator, as a backup run would leave it, and
        // only then found by the program's refresh.
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        VmwarePluginBackupObject pbo = new VmwarePluginBackupObject();
        pbo.setUuid(UUID.randomUUID().toString());
        pbo.setName(name + "-vm");
        pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        VmwarePluginSavepoint psp = new VmwarePluginSavepoint().setVmIdentifier("vm-1");
        // One full point dated a day ago, without source item metadata.
        psp.setUuid(UUID.randomUUID().toString()).setName(pbo.getName()).setCreated(DateTime.now().minusDays(1))
                .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setConsumedSize(1000L);
        pbo.getSavepoints().add(psp);
        metadata.addOrUpdateObject(pbo);
        assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());
        return ProgramInside.system(() -> {
            BackupRepository attached = ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId());
            // The repository is reloaded by id so discover works on the stored, attached copy.
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(attached));
            BackupObject found = ProgramInside.bean(BackupObjectService.class).getByRepository(attached).get(0);
            // The value is discarded: the call only reaches the repository's transporter host
            // while still inside the system context, before the tests use the object outside it.
            found.getRepository().getTransporterHost().getHost();
            return found;
        });
    }
}
