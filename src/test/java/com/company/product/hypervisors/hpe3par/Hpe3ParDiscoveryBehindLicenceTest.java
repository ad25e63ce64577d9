/*
 * Exercises Hpe3ParDiscoveryService through add, which creates an item on port 8080, refreshes it
 * synchronously with errors sent to the item's alert, and reloads it by id. names reads the hosts
 * or volumes linked to an item into a sorted set. mappedVolume asks
 * Hpe3ParStorageSnapshotDeviceServiceIntegration which volume a VMware datastore id maps to. Host
 * names carry a nanoTime suffix, so each add creates a distinct item; those starting with 3par-a
 * are expected to yield the esxi-1/esxi-2 hosts and the datastore-vv volumes. The mapping and
 * backup tests first write a datastore's disk attribute into VsphereInventory, so that a later
 * vCenter refresh can link that datastore to an array volume.
 */
package com.company.product.hypervisors.hpe3par;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.hpe3par.discovery.core.Hpe3ParDiscoveryService;
import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParCannotConnectAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParInsufficientPermissionAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParInvalidLoginAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParHost;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.storagesnapshot.integration.Hpe3ParStorageSnapshotDeviceServiceIntegration;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.vmware.vim25.mo.VsphereInventory;

/**
 * An HPE 3PAR array account (the storage array account the VMware backup from storage snapshots uses) added
 * and refreshed through the discovery service, as an add from the console would after its licence check: its hosts
 * and volumes are read from the array (the WSAPI stand-in, with the arrays of its inventory file). An unreachable array, a refused password and a
 * browse-only account are refused, each with its own reason. A vCenter refreshed after the array maps its datastore to
 * the volume it lies on (the datastore's disk naa.&lt;WWN&gt;), and removing the vCenter drops the mapping.
 */
class Hpe3ParDiscoveryBehindLicenceTest {

    /**
     * Two items with different credentials are added and each one's hosts and volumes are read
     * back separately, which shows that rows are kept per discovery item.
     */
    @Test
    void discoversTheHostsAndVolumesOfAnArray() throws Exception {
        Hpe3ParDiscoveryItem di = add("3par-a." + System.nanoTime() + ".lab.local", "3paradm", "secret");
        // The alert is the assertion message, so a failed refresh reports its reason.
        assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
        assertEquals("[esxi-1, esxi-2]", names(Hpe3ParHost.class, Hpe3ParHost::getName, di).toString());
        // Each volume is rendered as its name plus its WWN; the TreeSet puts the strings in name
        // order.
        assertEquals("[datastore-vv-1 60002AC0000000000000001A00021F6B, datastore-vv-2 60002AC0000000000000001B00021F6B]",
                names(Hpe3ParVolume.class, v -> v.getName() + " " + v.getWwn(), di).toString());
        // another array of the inventory file answers with its own account, hosts and volumes
        Hpe3ParDiscoveryItem other = add("3par-b." + System.nanoTime() + ".lab.local", "admin", "Array-B-1");
        assertEquals(Stateful.STATE.OK, other.getState(), String.valueOf(other.getStateInfo().getAlert()));
        assertEquals("[esxi-7]", names(Hpe3ParHost.class, Hpe3ParHost::getName, other).toString());
        assertEquals("[vmfs-b-1, vmfs-b-2]", names(Hpe3ParVolume.class, Hpe3ParVolume::getName, other).toString());
    }

    /**
     * Each failure is compared by description against a newly built alarm of the expected class
     * for the same item, so the test does not depend on the message wording.
     */
    @Test
    void refusesAnUnreachableArrayAWrongPasswordAndABrowseOnlyAccount() throws Exception {
        Hpe3ParDiscoveryItem offline = add("offline-" + System.nanoTime() + ".lab.local", "3paradm", "secret");
        assertEquals(new Hpe3ParCannotConnectAlarm(offline).getDescription(), offline.getStateInfo().getAlert().getDescription());
        Hpe3ParDiscoveryItem wrong = add("3par-a.w" + System.nanoTime() + ".lab.local", "3paradm", "wrong");
        assertEquals(new Hpe3ParInvalidLoginAlarm(wrong).getDescription(), wrong.getStateInfo().getAlert().getDescription());
        Hpe3ParDiscoveryItem browse = add("3par-a.b" + System.nanoTime() + ".lab.local", "browseuser", "secret");
        assertEquals(new Hpe3ParInsufficientPermissionAlarm(browse).getDescription(), browse.getStateInfo().getAlert().getDescription());
        // None of the three refused items ends up accessible, and none has any volume stored.
        for (Hpe3ParDiscoveryItem di : new Hpe3ParDiscoveryItem[] {offline, wrong, browse}) {
            assertEquals(Stateful.STATE.INACCESSIBLE, di.getState());
            assertEquals("[]", names(Hpe3ParVolume.class, Hpe3ParVolume::getName, di).toString());
        }
    }

    @Test
    void mapsAVolumeToTheVcenterDatastoreOnItUntilTheVcenterIsRemoved() throws Exception {
        Hpe3ParDiscoveryItem array = add("3par-a.m" + System.nanoTime() + ".lab.local", "3paradm", "secret");
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The WWN is read from the stored volume rather than written into the test, so the
        // datastore's disk matches whatever the array refresh stored.
        String wwn = ProgramInside.system(() -> gr.getSingleByAttribute(Hpe3ParVolume.class, null, "discoveryItem",
                gr.get(Hpe3ParDiscoveryItem.class, array.getId()), "name", "datastore-vv-1").getWwn());
        // the vCenter's datastore1 lies on the array's volume datastore-vv-1 (its extent's disk is naa.<WWN>)
        String host = "vc-3par-" + System.nanoTime() + ".lab.local";
        // The disk is lower-cased and prefixed with naa., the form a datastore extent reports; the
        // entity datastore-20 is expected to come back from the vCenter refresh as datastore1.
        VsphereInventory.entity(host, "datastore-20").attributes.put("disk", "naa." + wwn.toLowerCase());
        VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem vc = ProgramInside.system(() -> vmware.create(new CreateVmwareDiscoveryItemRequest().setName(host)
                .setHost(host).setUsername("administrator@vsphere.local").setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        // The vCenter is refreshed after the array, and that refresh is what links datastore1 to
        // the volume; the datastore's id is then looked up by its name.
        Long datastore = ProgramInside.system(() -> {
            vmware.refresh(new com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest(vc).setAfterChange(true));
            return ProgramInside.bean(DatastoreService.class).getByDi(vc).stream().filter(ds -> ds.getName().equals("datastore1"))
                    .findFirst().orElseThrow().getId();
        });
        assertEquals("datastore-vv-1", mappedVolume(datastore));

        // The vCenter is removed inside a system block; afterwards the datastore id kept from
        // before has no mapping, and mappedVolume answers "none".
        ProgramInside.system(() -> {
            vmware.remove(gr.get(VmwareDiscoveryItem.class, vc.getId()));
            return null;
        });
        assertEquals("none", mappedVolume(datastore));
    }

    /**
     * A volume the array no longer has goes from the inventory when its storage is refreshed, and is reported not found.
     */
    @Test
    void aVolumeGoneFromTheArrayIsRemovedOnRefresh() throws Exception {
        Hpe3ParDiscoveryItem di = add("3par-a.r" + System.nanoTime() + ".lab.local", "3paradm", "secret");
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String vid = ProgramInside.system(() -> {
            Hpe3ParVolume volume = gr.getSingleByAttribute(Hpe3ParVolume.class, null, "discoveryItem",
                    gr.get(Hpe3ParDiscoveryItem.class, di.getId()), "name", "datastore-vv-2");
            // Renaming the stored volume to a name the array does not have makes it look gone from
            // the array without changing the server's data.
            gr.write(() -> gr.save(gr.reattach(volume).setName("vv-gone")));
            return InventoryTypeService.toVid(volume);
        });
        Hpe3ParStorageSnapshotDeviceServiceIntegration arrays = ProgramInside.bean(Hpe3ParStorageSnapshotDeviceServiceIntegration.class);
        // refreshStorage for the renamed volume's vid throws StorageNotFoundException, and the
        // assertion after it shows the row was deleted, leaving only datastore-vv-1.
        assertThrows(StorageNotFoundException.class, () -> ProgramInside.system(() -> {
            arrays.refreshStorage(vid);
            return null;
        }));
        assertEquals("[datastore-vv-1]", names(Hpe3ParVolume.class, Hpe3ParVolume::getName, di).toString());
    }

    /**
     * Behind the repository licence check: a VMware backup (SAN transport) of web-01 from a storage snapshot of the
     * 3PAR volume its datastore lies on snapshots the volume, attaches the snapshot on the VM's host after the transporter
     * rescans its disks, the VM's copy on the snapshot datastore is registered in vSphere for the data copy and
     * unregistered after it ("fail on errors": a VM that cannot be registered fails), and the transporter cleans up.
     */
    @Test
    void aVmwareBackupFromAStorageSnapshotRescansAndCleansUpOnTheTransporter() throws Exception {
        add("3par-a.s" + System.nanoTime() + ".lab.local", "3paradm", "secret");
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String tag = "ssb" + System.nanoTime();
        // The disk of datastore-20 on this vCenter is set to the naa form of datastore-vv-1's WWN
        // (the one asserted in the first test) before the vCenter is created, so its refresh puts
        // web-01's datastore on the array volume.
        VsphereInventory.entity(tag + "-vc.lab.local", "datastore-20").attributes.put("disk", "naa.60002ac0000000000000001a00021f6b");
        // The backup repository comes from VmwareBehindLicenceRunTest, built for the same tag.
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(tag);
        long jobId = ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem vc = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(tag).setHost(tag + "-vc.lab.local")
                    .setUsername("administrator@vsphere.local").setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC));
            vmware.refresh(new com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest(vc).setAfterChange(true));
            String[] vm = new String[1];
            // VMs named web-01 can exist under several vCenters, so the match is narrowed to this
            // vCenter's item before its vid is taken.
            gr.read(() -> vm[0] = InventoryTypeService.toVid(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", "web-01").stream()
                    .filter(v -> vc.getId().equals(v.getDiscoveryItem().getId())).findFirst().orElseThrow()));
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(tag).setHvType("VMWARE")
                    .setSources(vm).setTargetStorageVid(InventoryTypeService.toVid(repository)));
            // The job is saved through JobFacade, and its options are then changed directly on the
            // stored Job: SAN transport and FAIL_ON_ERRORS.
            gr.write(() -> gr.get(Job.class, id).getJobOptions().setTransporterMode(JobOptions.TRANSPORTER_MODE.SAN)
                    .setBackupFromStorageSnapshotMode(JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS));
            // runIctOnAllJobs runs synchronously for both the after-hypervisor and the
            // after-repository reasons, before the job is run.
            for (IctService.REASON reason : new IctService.REASON[] {IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    IctService.REASON.AFTER_REPOSITORY_DISCOVERY}) {
                ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.VMWARE));
            }
            return id;
        });
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());
        // Exactly one VM whose name starts with web-01 remains on the vCenter after the run, which
        // shows that the snapshot copy registered for the data copy was unregistered.
        assertEquals(1, VsphereInventory.host(tag + "-vc.lab.local").ofType("VirtualMachine").stream()
                .filter(vm -> vm.name.startsWith("web-01")).count());
        // The transporter emulator's folder is keyed by the tag's transporter host; if no command
        // log exists, the assertion message says so.
        File log = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(tag + "-tr.lab.local"), TransporterServiceEmulator.COMMAND_LOG_FILE);
        String commands = log.isFile() ? Files.readString(log.toPath()) : "no command ran";
        // Both the rescan script and the cleanup script must have run, and the cleanup must carry
        // this job's id.
        assertTrue(commands.contains("./discoverystoragesnapshotnode.sh") && commands.contains("./cleanupstoragesnapshotnode.sh " + jobId), commands);
    }

    /**
     * Returns the name of the Hpe3ParVolume mapped to the VMware datastore with the given id, or
     * "none" when there is no mapping; the name leaves the read lambda through a one-element
     * array.
     */
    private static String mappedVolume(Long datastore) throws Exception {
        Hpe3ParStorageSnapshotDeviceServiceIntegration arrays = ProgramInside.bean(Hpe3ParStorageSnapshotDeviceServiceIntegration.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String[] name = new String[1];
        gr.read(() -> name[0] = arrays.getMappingByHypervisorStorageId(CommonConstants.HvType.VMWARE, datastore)
                .map(volume -> ((Hpe3ParVolume) volume).getName()).orElse("none"));
        return name[0];
    }

    /**
     * A refused array does not throw here: the refresh sends its error to the alert, so add
     * returns a stored item whose state and alert the tests then check.
     */
    private static Hpe3ParDiscoveryItem add(String host, String user, String password) throws Exception {
        Hpe3ParDiscoveryService service = ProgramInside.bean(Hpe3ParDiscoveryService.class);
        return ProgramInside.system(() -> {
            Hpe3ParDiscoveryItem di = service.create(new CreateHpe3ParDiscoveryItemRequest().setName(host).setHost(host)
                    .setPort(8080).setUsername(user).setPassword(password).setDeviceType(Hpe3ParDiscoveryItem.TYPE.HPE3PAR));
            service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return ProgramInside.bean(GenericResolver.class).get(Hpe3ParDiscoveryItem.class, di.getId());
        });
    }

    /**
     * Maps each entity of the given type whose discoveryItem is the reloaded item to a string
     * through name; the TreeSet gives sorted text and merges equal strings into one entry.
     */
    private static <T> TreeSet<String> names(Class<T> type, Function<T, String> name, Hpe3ParDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeSet<String> names = new TreeSet<>();
        gr.read(() -> gr.getMultipleByAttribute(type, null, "discoveryItem", gr.get(Hpe3ParDiscoveryItem.class, di.getId()))
                .forEach(item -> names.add(name.apply(item))));
        return names;
    }
}
