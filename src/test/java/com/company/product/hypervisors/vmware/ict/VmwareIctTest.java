/*
 * Checks how saved VMware jobs follow inventory changes across repeated refreshes of a vCenter
 * discovery item. Each test creates the item under a name made unique by System.nanoTime and
 * refreshes it so its folder, host and VMs exist. It then resolves them to vids with vid, saves
 * jobs through JobFacade, changes the VsphereInventory entries for that host and refreshes again.
 * objects and the mapping read turn what each job holds back into a sorted TreeSet, so the
 * assertions compare plain strings. The service calls run inside ProgramInside.system, and entity
 * reads run inside the GenericResolver read closures.
 */
package com.company.product.hypervisors.vmware.ict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Inventory change tracking for VMware: a backup job of a VM folder and a replication job of a host, saved as the
 * console saves them, take in a VM that a later vCenter refresh finds there; a VM that left the container or was
 * deleted leaves its job when the setting to remove gone sources is on.
 */
class VmwareIctTest {

    @Test
    void vcenterRefreshAddsNewVmsToFolderAndHostJobsAndRemovesThoseThatLeft() throws Exception {
        // The nanoTime suffix keeps the item name, the vCenter host and the job names apart from
        // those of other runs in the same program, because vid matches by name and then by this
        // discovery item.
        String tag = "vict" + System.nanoTime();
        String host = tag + "-vc.lab.local";
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> vmware.create(new CreateVmwareDiscoveryItemRequest().setName(tag)
                .setType(VmwareDiscoveryItem.TYPE.VC).setHost(host).setUsername("administrator@vsphere.local").setPassword("secret")));
        // This first refresh creates the folder, host and VMs that vid looks up; without it,
        // orElseThrow in vid fails.
        refresh(di);
        String folder = vid(gr, Folder.class, "vm", di);
        String esx = vid(gr, EsxHost.class, "esxi-01.lab.local", di);
        String repository = InventoryTypeService.toVid(VmwareBehindLicenceRunTest.repository(tag));
        // The backup job targets the repository's vid, while the replication job below uses the
        // host both as its source and as its target LU.
        long backup = save(new JobDto().setType("BACKUP").setSources(new String[] {folder}).setTargetStorageVid(repository), tag);
        long replication = save(new JobDto().setType("REPLICATION").setSources(new String[] {esx}).setTargetLuVid(esx), tag);
        // This refresh runs after the jobs exist; the folder job then lists three VMs and the host
        // job two.
        refresh(di);
        // TreeSet.toString gives the names in alphabetical order, whatever order the job objects
        // come in.
        assertEquals("[app-01, db-01, web-01]", objects(gr, backup).toString());
        assertEquals("[app-01, web-01]", objects(gr, replication).toString());

        // Adds new-01 as vm-900 to this host's inventory; the next refresh puts it into both jobs.
        VsphereInventory.addVm(host, "vm-900", "new-01", "vm-100", "host-10", true);
        refresh(di);
        assertEquals("[app-01, db-01, new-01, web-01]", objects(gr, backup).toString());
        assertEquals("[app-01, new-01, web-01]", objects(gr, replication).toString());

        // app-01 migrated to the other host: it leaves the host's job, stays in the folder's; new-01 deleted in vCenter
        // leaves both
        VsphereInventory.host(host).entities.remove("vm-900");
        VsphereInventory.host(host).vms.remove("vm-900");
        // vm-102 is moved to host-11 in both the entity attributes and the VM's runtime, so both
        // views agree, just as vm-900 was removed from both maps above.
        VsphereInventory.entity(host, "vm-102").attributes.put("host", "host-11");
        VsphereInventory.vm(host, "vm-102").runtime.setHost(new ManagedObjectReference("HostSystem", "host-11"));
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        ProgramInside.system(() -> {
            // The setting is on only around this refresh, and the finally resets it to false even
            // if refresh throws, so later code sharing the settings is not affected.
            settings.setValue(SettingsConstants.SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, "true");
            return null;
        });
        try {
            refresh(di);
        } finally {
            ProgramInside.system(() -> {
                settings.setValue(SettingsConstants.SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, "false");
                return null;
            });
        }
        // The backup job keeps app-01, which is still in the folder, and loses new-01; the
        // replication job keeps only web-01, since app-01 moved to host-11 and new-01 is gone.
        assertEquals("[app-01, db-01, web-01]", objects(gr, backup).toString());
        assertEquals("[web-01]", objects(gr, replication).toString());
    }

    /** A replication job maps web-01's adapter; the adapter removed in vCenter, a refresh drops its mapping from the job. */
    @Test
    void vcenterRefreshDropsTheMappingOfARemovedAdapter() throws Exception {
        String tag = "vnic" + System.nanoTime();
        String host = tag + "-vc.lab.local";
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> ProgramInside.bean(VmwareDiscoveryService.class).create(new CreateVmwareDiscoveryItemRequest()
                .setName(tag).setType(VmwareDiscoveryItem.TYPE.VC).setHost(host).setUsername("administrator@vsphere.local").setPassword("secret")));
        // This refresh creates web-01 and its virtual NIC before they are read.
        refresh(di);
        String vm = vid(gr, VirtualMachine.class, "web-01", di);
        // Inside a read, this takes web-01's first virtual NIC and converts it to a vid; that vid
        // becomes the sourceVid of the job's mapping.
        String nic = ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() {
                return (R) InventoryTypeService.toVid(((VirtualMachine) InventoryUtils.get(gr, vm))
                        .getVirtualNics().get(0));
            }
        }));
        String esx = vid(gr, EsxHost.class, "esxi-01.lab.local", di);
        // The object options give web-01 a single NORMAL component mapping whose sourceVid is that
        // NIC.
        long replication = save(new JobDto().setType("REPLICATION").setSources(new String[] {vm}).setTargetLuVid(esx).setObjectOptions(Map.of(vm,
                Map.<String, Object>of("componentMappings", List.of(Map.of("sourceVid", nic, "type", "NORMAL"))))), tag);

        // Rebuilds vm-100's device array with every VirtualEthernetCard filtered out, leaving the
        // other devices unchanged.
        VsphereInventory.vm(host, "vm-100").config.getHardware().setDevice(Arrays.stream(VsphereInventory.vm(host, "vm-100").config.getHardware()
                .getDevice()).filter(device -> !(device instanceof com.vmware.vim25.VirtualEthernetCard)).toArray(com.vmware.vim25.VirtualDevice[]::new));
        refresh(di);
        TreeSet<String> mapped = new TreeSet<>();
        // Collects the mapping sourceVids of every object in the job; the test passes once the
        // NIC's vid is missing, whatever other mappings remain.
        gr.read(() -> gr.get(Job.class, replication).getObjects().forEach(o -> o.getComponentMappings().forEach(m -> mapped.add(m.getSourceVid()))));
        assertFalse(mapped.contains(nic), mapped + " keeps " + nic);
    }

    /**
     * Every refresh in this class runs as the system with setAfterChange(true).
     */
    private static void refresh(VmwareDiscoveryItem di) throws Exception {
        ProgramInside.system(() -> {
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return null;
        });
    }

    /**
     * Names the job as the tag plus the type, for example vict123-BACKUP, and sets hvType VMWARE;
     * the long it returns is the id that objects later reads.
     */
    private static long save(JobDto dto, String tag) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(dto.setName(tag + "-" + dto.getType()).setHvType("VMWARE")));
    }

    /**
     * Fetches every entity of the type with that name and keeps the first one whose discovery item
     * id matches. The cast means the type must be DiscoveryItemAware, or a ClassCastException is
     * thrown. If nothing matches, orElseThrow throws NoSuchElementException.
     */
    private static <T extends Identifiable> String vid(GenericResolver gr, Class<T> type, String name, VmwareDiscoveryItem di) throws Exception {
        return ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() {
                return (R) gr.getMultipleByAttribute(type, null, "name", name).stream()
                        .filter(item -> di.getId().equals(((com.company.product.services.hypervisor.interfaces.DiscoveryItemAware<?>) item)
                                .getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElseThrow();
            }
        }));
    }

    /**
     * Each job object's sourceVid is mapped to its entity's name; if the entity can no longer be
     * found, the raw sourceVid is added instead, so a vanished source still shows up in the set.
     */
    private static TreeSet<String> objects(GenericResolver gr, long jobId) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        gr.read(() -> gr.get(Job.class, jobId).getObjects().forEach(o -> {
            Object item = InventoryUtils.get(gr, o.getSourceVid());
            names.add(item == null ? o.getSourceVid() : ((Identifiable) item).getName());
        }));
        return names;
    }
}
