package com.company.product.hypervisors.vcloud.job.run.action.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudRefreshTest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.settings.core.SettingsService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standins.vcloud.VcloudStandInServer;

/**
 * Cloud Director backups of the stand-in's vApps "acme-web" (VMs acme-web-1, acme-web-2) and "globex-db"
 * (VM globex-db-1), with the disks the refresh reads from the vSphere stand-in once the login of the vCenter behind
 * the Cloud Director is given, each vApp's VMs made child job objects by the job inventory check after the refresh and their
 * backups recorded on the vApp's. A backup copy saved over the two vApp backups has their VMs' backups as child job
 * objects from its save and, run from the run queue behind the repository licence check, copies both vApps with their
 * VMs, each copied vApp backup naming its VMs' copies as its child backups (so a copy of the copies takes the VMs
 * too). Once acme-web-2's recovery point is gone at the source, such a copy copies globex-db with its VM and leaves
 * nothing of acme-web in the target. A recovery saved over a copied vApp backup has its VMs' backups as child job
 * objects and makes a new vApp in the VDC with the VMs recovered from them. A refresh of the repository after the database forgot its backups (as an import
 * into a new program reads it) lists the vApp backups with their VMs' backups under them again. Two backup jobs of
 * acme-web into one repository each name only their own VMs' backups under their vApp backup, and a copy of one copies only its VMs.
 */
class CleanupVappBackupCopyObjectsRunTest {

    private static final String TAG = "vcc" + System.nanoTime();

    @Test
    void copySavedAfterTheBackupsCopiesTheVappsWithTheirVms() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String tag = TAG + "-all";
        BackupRepository source = VmwareBehindLicenceRunTest.repository(tag);
        BackupRepository target = VmwareBehindLicenceRunTest.repository(tag + "-copy");
        TreeMap<String, BackupObject> backups = backUp(tag, source);
        // saved after the backups, the copy has the vApp backups' VM backups as child job objects at its first run
        long copyJobId = save(tag, "BACKUP_COPY", new String[] {InventoryTypeService.toVid(backups.get("acme-web")),
                InventoryTypeService.toVid(backups.get("globex-db"))}, target);
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(copyJobId).getState());
        TreeMap<String, Integer> copied = new TreeMap<>();
        backups(gr, target).forEach((name, bo) -> copied.put(name, bo.getSavepoints().size()));
        assertEquals("{acme-web=1, acme-web-1=1, acme-web-2=1, globex-db=1, globex-db-1=1}", copied.toString());
        // as in the source, each copied vApp backup names its copied VMs' backups as its child backups
        TreeMap<String, BackupObject> copies = backups(gr, target);
        assertEquals("{acme-web=[acme-web-1, acme-web-2], globex-db=[globex-db-1]}", vappsWithVms(copies));
        // so a copy of the copied vApp backups copies their VMs too
        BackupRepository third = VmwareBehindLicenceRunTest.repository(tag + "-copy2");
        long secondCopyJobId = save(tag + "-2", "BACKUP_COPY", new String[] {InventoryTypeService.toVid(copies.get("acme-web")),
                InventoryTypeService.toVid(copies.get("globex-db"))}, third);
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(secondCopyJobId).getState());
        assertEquals("[acme-web, acme-web-1, acme-web-2, globex-db, globex-db-1]", backups(gr, third).keySet().toString());
    }

    @Test
    void refreshAfterTheDatabaseForgotTheBackupsListsTheVappsWithTheirVms() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository source = VmwareBehindLicenceRunTest.repository(TAG + "-forgot");
        TreeMap<String, BackupObject> backups = backUp(TAG + "-forgot", source);
        ProgramInside.system(() -> {
            gr.write(() -> backups.values().forEach(gr::remove));
            ProgramInside.bean(BackupService.class).discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(source));
            return null;
        });
        assertEquals("{acme-web=[acme-web-1, acme-web-2], globex-db=[globex-db-1]}", vappsWithVms(backups(gr, source)));
    }

    @Test
    void recoveryOfACopiedVappRecoversItsVmsIntoTheVdc() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String tag = TAG + "-recovery";
        BackupRepository target = VmwareBehindLicenceRunTest.repository(tag + "-copy");
        VcloudStandInServer server = new VcloudStandInServer();
        int port = VcloudRefreshTest.freePort();
        server.start(port);
        try {
            TreeMap<String, BackupObject> backups = backUp(tag, VmwareBehindLicenceRunTest.repository(tag), port);
            long copyJobId = save(tag, "BACKUP_COPY", new String[] {InventoryTypeService.toVid(backups.get("acme-web"))}, target);
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(copyJobId).getState());
            // the copied vApp recovered into the VDC of acme-web: a new vApp there with the VMs of the copy
            String vdcVid = ProgramInside.system(() -> gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) InventoryTypeService.toVid(gr.getSingleByAttribute(Vapp.class, null, "name", "acme-web", "discoveryItem",
                            gr.getSingleByAttribute(VcloudDiscoveryItem.class, null, "name", tag)).getVdc());
                }
            }));
            // into a VDC whose vCenter has no datastore named "datastore1"
            com.vmware.vim25.mo.VsphereInventory.host("vcenter.lab.local").ofType("Datastore").stream()
                    .filter(ds -> ds.name.equals("datastore1")).forEach(ds -> ds.name = "vsanDatastore");
            long recoveryJobId = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setName(tag + "-RECOVERY")
                    .setType("RECOVERY_VMS").setHvType("VCLOUD").setSources(new String[] {InventoryTypeService.toVid(backups(gr, target).get("acme-web"))})
                    .setTargetLuVid(vdcVid)));
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(recoveryJobId).getState());
            // after the next refresh each recovered VM is still listed once, NORMAL, with the disks (KB) of its recovery point
            VcloudDiscoveryItem[] di = {null};
            gr.read(() -> di[0] = gr.getSingleByAttribute(VcloudDiscoveryItem.class, null, "name", tag));
            VcloudRefreshTest.refresh(di[0]);
            List<String> vms = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> {
                    Object vapp = InventoryUtils.get(gr, gr.get(Job.class, recoveryJobId).getObjects().get(0).getTargetVid());
                    gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, vapp)
                            .forEach(vm -> vms.add(vm.getName() + " " + vm.getCondition() + " " + vm.getVirtualDisks().stream().map(d -> d.getCapacityInKb()).toList()));
                });
                return null;
            });
            assertEquals("[acme-web-1-recovered NORMAL [52428800], acme-web-2-recovered NORMAL [33554432]]", vms.stream().sorted().toList().toString());
        } finally {
            server.stop();
            com.vmware.vim25.mo.VsphereInventory.host("vcenter.lab.local").ofType("Datastore").stream()
                    .filter(ds -> ds.name.equals("vsanDatastore")).forEach(ds -> ds.name = "datastore1");
        }
    }

    @Test
    void twoBackupJobsOfOneVappEachNameTheirOwnVms() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String tag = TAG + "-two";
        BackupRepository source = VmwareBehindLicenceRunTest.repository(tag);
        VcloudStandInServer server = new VcloudStandInServer();
        int port = VcloudRefreshTest.freePort();
        server.start(port);
        Object[] found = new Object[2];
        try {
            backUp(tag, source, port);
            // a weekly backup job of acme-web into the same repository, its VMs made child job objects by the refresh
            ProgramInside.system(() -> {
                gr.read(() -> {
                    found[0] = gr.getSingleByAttribute(VcloudDiscoveryItem.class, null, "name", tag);
                    found[1] = InventoryTypeService.toVid(gr.getSingleByAttribute(Vapp.class, null, "name", "acme-web", "discoveryItem", found[0]));
                });
                return null;
            });
            long weeklyJobId = save(tag + "-weekly", "BACKUP", new String[] {(String) found[1]}, source);
            VcloudRefreshTest.refresh((VcloudDiscoveryItem) found[0]);
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(weeklyJobId).getState());
            ProgramInside.system(() -> {
                gr.read(() -> found[1] = gr.get(Job.class, weeklyJobId).getObjects().get(0).getTargetVid());
                return null;
            });
        } finally {
            server.stop();
        }
        assertEquals("[-BACKUP:acme-web=[-BACKUP:acme-web-1, -BACKUP:acme-web-2], -BACKUP:globex-db=[-BACKUP:globex-db-1], "
                + "-weekly-BACKUP:acme-web=[-weekly-BACKUP:acme-web-1, -weekly-BACKUP:acme-web-2]]", jobsWithVms(gr, source, tag));
        // a copy of the weekly acme-web backup copies its VMs only
        BackupRepository target = VmwareBehindLicenceRunTest.repository(tag + "-copy");
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(save(tag, "BACKUP_COPY", new String[] {(String) found[1]}, target)).getState());
        assertEquals("[-BACKUP_COPY:acme-web=[-BACKUP_COPY:acme-web-1, -BACKUP_COPY:acme-web-2]]", jobsWithVms(gr, target, tag));
    }

    @Test
    void vappCopiedOnlyInPartLeavesNoPointsInTarget() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository source = VmwareBehindLicenceRunTest.repository(TAG);
        BackupRepository target = VmwareBehindLicenceRunTest.repository(TAG + "-copy");
        TreeMap<String, BackupObject> backups = backUp(TAG, source);

        // acme-web-2's recovery point is gone from the source repository: its copy fails
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(source.getUuid()).setType("LOCAL").setPath(source.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        metadata.removeObject(backups.get("acme-web-2").getUuid());
        emulator.updateRepo(pbr, metadata);

        long copyJobId = save(TAG, "BACKUP_COPY", new String[] {InventoryTypeService.toVid(backups.get("acme-web")),
                InventoryTypeService.toVid(backups.get("globex-db"))}, target);
        // the job inventory check after a Cloud Director backup run makes the vApp backups' VM backups child job objects
        ProgramInside.system(() -> {
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_BACKUP_JOB_RUN,
                    CommonConstants.HvType.VCLOUD));
            return null;
        });
        // the failed copy is not retried in this run
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        String retries = ProgramInside.system(() -> settings.getValue("system.job.run.retry.count"));
        ProgramInside.system(() -> {
            settings.setValue("system.job.run.retry.count", "0");
            return null;
        });
        try {
            assertEquals(JobExecution.STATE.FAILED, PhysicalJobRunTest.run(copyJobId).getState());
        } finally {
            ProgramInside.system(() -> {
                settings.setValue("system.job.run.retry.count", retries);
                return null;
            });
        }
        TreeMap<String, Integer> copied = new TreeMap<>();
        backups(gr, target).forEach((name, bo) -> copied.put(name, bo.getSavepoints().size()));
        assertEquals("{globex-db=1, globex-db-1=1}", copied.toString());
        PluginBackupRepository copies = new PluginBackupRepository().setUuid(target.getUuid()).setType("LOCAL").setPath(target.getPath());
        // the plugin holds the points of the two copies kept only
        assertEquals(2, emulator.getMetadata(copies).getOne().getBackupObjects().stream().filter(pbo -> !pbo.getSavepoints().isEmpty()).count());
    }

    /**
     * Backups of the stand-in's two vApps into the repository: the Cloud Director item is refreshed, given the login of
     * the vCenter behind it (the next refresh reads the VMs' disks from it) and a backup job of the vApps is run.
     */
    private static TreeMap<String, BackupObject> backUp(String tag, BackupRepository source) throws Exception {
        VcloudStandInServer server = new VcloudStandInServer();
        int port = VcloudRefreshTest.freePort();
        server.start(port);
        try {
            return backUp(tag, source, port);
        } finally {
            server.stop();
        }
    }

    /** As {@link #backUp(String, BackupRepository)}, from the stand-in serving on the port. */
    private static TreeMap<String, BackupObject> backUp(String tag, BackupRepository source, int port) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeMap<String, String> vapps = new TreeMap<>();
        VcloudDiscoveryItem di = VcloudRefreshTest.create(tag, port, "secret");
        VcloudRefreshTest.refresh(di);
        ProgramInside.system(() -> {
            gr.read(() -> gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", gr.get(VcloudDiscoveryItem.class, di.getId()))
                    .forEach(vapp -> vapps.put(vapp.getName(), InventoryTypeService.toVid(vapp))));
            return null;
        });
        VcloudRefreshTest.giveVcenterLogin(di);
        VcloudRefreshTest.refresh(di);
        long backupJobId = save(tag, "BACKUP", vapps.values().toArray(new String[0]), source);
        // the refresh's job inventory check makes each vApp's VMs child job objects
        VcloudRefreshTest.refresh(di);
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(backupJobId).getState());
        TreeMap<String, BackupObject> backups = backups(gr, source);
        assertEquals("[acme-web, acme-web-1, acme-web-2, globex-db, globex-db-1]", backups.keySet().toString());
        return backups;
    }

    private static long save(String tag, String type, String[] sources, BackupRepository target) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setName(tag + "-" + type).setType(type)
                .setHvType("VCLOUD").setSources(sources).setTargetStorageVid(InventoryTypeService.toVid(target))));
    }

    /** The top-level backups by name, each with the names of the backups it names as its child backups. */
    private static String vappsWithVms(TreeMap<String, BackupObject> backups) {
        TreeMap<String, TreeSet<String>> vapps = new TreeMap<>();
        backups.values().stream().filter(bo -> !bo.isChild()).forEach(bo -> vapps.put(bo.getName(), backups.values().stream()
                .filter(vm -> bo.getChildBackupObjectUuidList().contains(vm.getUuid())).map(BackupObject::getName).collect(Collectors.toCollection(TreeSet::new))));
        return vapps.toString();
    }

    /** The top-level backups of the repository, each with the backups it names as its child backups, by job (less the tag) and name. */
    private static String jobsWithVms(GenericResolver gr, BackupRepository repository, String tag) throws Exception {
        List<String> listed = new ArrayList<>();
        ProgramInside.system(() -> {
            gr.read(() -> {
                List<BackupObject> all = gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, repository.getId()));
                all.stream().filter(bo -> !bo.isChild()).forEach(bo -> listed.add(bo.getJobName().substring(tag.length()) + ":" + bo.getName() + "="
                        + all.stream().filter(vm -> bo.getChildBackupObjectUuidList().contains(vm.getUuid()))
                        .map(vm -> vm.getJobName().substring(tag.length()) + ":" + vm.getName()).sorted().toList()));
            });
            return null;
        });
        return listed.stream().sorted().toList().toString();
    }

    /** The backups in the repository, by name, with their recovery points read. */
    private static TreeMap<String, BackupObject> backups(GenericResolver gr, BackupRepository repository) throws Exception {
        TreeMap<String, BackupObject> backups = new TreeMap<>();
        ProgramInside.system(() -> {
            gr.read(() -> gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, repository.getId()))
                    .forEach(bo -> {
                        bo.getSavepoints().size();
                        backups.put(bo.getName(), bo);
                    }));
            return null;
        });
        return backups;
    }
}
