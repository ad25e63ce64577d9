/*
 * Tests call VmwareDiscoveryService directly, each call wrapped in ProgramInside.system, against
 * VsphereInventory entries that they edit between refreshes. They then read the outcome back
 * through GenericResolver read or write blocks. The helpers share one pattern: refresh always
 * sends afterChange true, and reload fetches the item again by id, so assertions see the stored
 * state rather than the instance that create returned. The vms helper also refills the static tags
 * and hosts sets, so any assertion on those sets must come after a vms call. State edits to the
 * inventory are applied only by the next refresh; the database is unchanged until then.
 */
package com.company.product.hypervisors.vmware.discovery.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * A vCenter added behind the licence check of VmwareDiscoveryFacade.create (the service call with the request
 * the facade builds) and refreshed: its hosts, VMs and their tags from the vSphere stand-in are in the database. A VM registered again under
 * a new MOR id is identified as the stored one (same record, new MOR id), not added as a new VM. A standalone ESXi host
 * is discovered without a vCenter, also when the host it reaches reports a cluster. An edit of the address
 * waits until a refresh reads the item with it (or a rollback undoes it); a host that refuses the login (wrong password) leaves the
 * item inaccessible, with an alert when the refresh follows an add.
 */
class VmwareDiscoveryServiceTest {

    /**
     * This value is both the item's address and the key passed to VsphereInventory.host, so edits
     * made through that key reach the inventory this item refreshes from.
     */
    private static final String HOST = "vc-hyp.lab.local";
    /** The tags of web-01 and the ESXi hosts, as read by the last {@link #vms}. */
    private static final TreeSet<String> tags = new TreeSet<>();
    /**
     * Holds the ESXi host names of the item's vCenter as read by the last vms call. The set is
     * static and cleared at the start of every vms call, so it never carries names over from an
     * earlier read.
     */
    private static final TreeSet<String> hosts = new TreeSet<>();

    @Test
    void addedVcenterIsDiscoveredAndMovedVmIdentified() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        // Creation alone reads nothing from the hosts; the database holds no VMs or hosts for the
        // item until the first refresh below.
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-hyp").setHost(HOST).setUsername("administrator@vsphere.local")
                .setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        refresh(service, di);
        // This map is kept so that its app-01 id can be compared with the record read after the VM
        // is re-registered.
        Map<String, VirtualMachine> vms = vms(di);
        assertEquals("[app-01, db-01, web-01]", vms.keySet().toString());
        assertEquals("vm-102", vms.get("app-01").getMorId());
        // Only web-01's tags are collected (see vms), so this checks the tags of that one VM, not
        // of the whole vCenter.
        assertEquals("[Linux, Production]", tags.toString());
        assertEquals("[esxi-01.lab.local, esxi-02.lab.local]", hosts.toString());

        // The next steps simulate re-registering app-01: its record is taken out under vm-102 and
        // put back under vm-202 with the same type, name, parent and attributes. The VM object is
        // moved to the new key as well. Both maps are re-keyed so the refresh no longer finds
        // vm-102 anywhere.
        VsphereInventory.HostRecord host = VsphereInventory.host(HOST);
        VsphereInventory.EntityRecord old = host.entities.remove("vm-102");
        VsphereInventory.EntityRecord moved = new VsphereInventory.EntityRecord(old.type, "vm-202", old.name, old.parent);
        moved.attributes.putAll(old.attributes);
        host.entities.put(moved.morId, moved);
        host.vms.put(moved.morId, host.vms.remove("vm-102"));
        refresh(service, di);
        Map<String, VirtualMachine> after = vms(di);
        assertEquals("[app-01, db-01, web-01]", after.keySet().toString());
        assertEquals("vm-202", after.get("app-01").getMorId());
        // An equal database id shows the stored VM was updated with the new MOR id. A second VM
        // record would have a new id even though its name is the same.
        assertEquals(vms.get("app-01").getId(), after.get("app-01").getId());
    }

    @Test
    void standaloneEsxiIsDiscovered() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("esx-hyp").setHost("esx-hyp.lab.local").setUsername("root").setPassword("secret")
                .setType(VmwareDiscoveryItem.TYPE.ESX)));
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeMap<String, String> vms = new TreeMap<>();
        gr.read(() -> {
            Datacenter dc = gr.getSingleByAttribute(Datacenter.class, null, "discoveryItem", gr.get(VmwareDiscoveryItem.class, di.getId()));
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "datacenter", dc)) {
                // The suffix appears only when the VM is linked to a vCenter. The expected map
                // below has none, so both VMs of the ESX item hang only off their host.
                vms.put(vm.getName(), vm.getHost().getName() + (vm.getVirtualCenter() == null ? "" : " in a vCenter"));
            }
        });
        assertEquals("{file-01=esx-host, print-01=esx-host}", vms.toString());
    }

    @Test
    void esxItemOnClusteredHostIsDiscoveredWithoutCluster() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("esxi-hyp").setHost("esxi-hyp.lab.local").setUsername("root").setPassword("secret")
                .setType(VmwareDiscoveryItem.TYPE.ESX)));
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeMap<String, String> vms = new TreeMap<>();
        gr.read(() -> {
            Datacenter dc = gr.getSingleByAttribute(Datacenter.class, null, "discoveryItem", gr.get(VmwareDiscoveryItem.class, di.getId()));
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "datacenter", dc)) {
                // A host still linked to a cluster would add " in a cluster". The expected map has
                // no suffix for any VM, even though the host reached reports a cluster.
                vms.put(vm.getName(), vm.getHost().getName() + (vm.getHost().getCluster() == null ? "" : " in a cluster"));
            }
        });
        assertEquals("{app-01=esxi-01.lab.local, db-01=esxi-02.lab.local, web-01=esxi-01.lab.local}", vms.toString());
        // OK shows that discovering the clustered host without its cluster did not mark the item
        // as failed.
        assertEquals(Stateful.STATE.OK, reload(di).getState());
    }

    @Test
    void editIsAppliedByRefreshOrRolledBackAndRefusedLoginMakesItemInaccessible() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-hyp-edit").setHost("vc-edit-a.lab.local").setUsername("administrator@vsphere.local").setPassword("secret")));
        refresh(service, di);
        // edit always passes a reloaded item, so update works from the stored state rather than
        // the instance that create returned.
        edit(service, di, "vc-edit-b.lab.local");
        // The address change is only pending at this point; the item keeps it flagged until a
        // refresh reads the new host.
        assertEquals(StateInfo.CHANGE_STATUS.CHANGE_PENDING, reload(di).getStateInfo().getChangeStatus());
        // Refreshing with the pending host applies it, which sets the change status back to NONE.
        refresh(service, di);
        assertEquals(StateInfo.CHANGE_STATUS.NONE, reload(di).getStateInfo().getChangeStatus());
        // an edit not refreshed yet is undone by a rollback, back to the host refreshed last
        edit(service, di, "vc-edit-c.lab.local");
        ProgramInside.system(() -> {
            service.rollback(reload(di));
            return null;
        });
        // The rollback goes back to vc-edit-b, the host the last refresh applied, not to the
        // vc-edit-a the item was created with.
        assertEquals("vc-edit-b.lab.local", reload(di).getHost());
        assertEquals(StateInfo.CHANGE_STATUS.NONE, reload(di).getStateInfo().getChangeStatus());

        // Creating the item with a wrong password succeeds; the login is first tried by the
        // refresh below.
        VmwareDiscoveryItem noUser = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-hyp-nouser").setHost("vc-nouser.lab.local").setUsername("administrator@vsphere.local").setPassword("wrong")));
        // the facade's refresh after an add reports a failure as an alert on the item
        RefreshDiscoveryItemRequest afterAdd = new RefreshDiscoveryItemRequest(noUser).setAfterChange(true);
        // The refresh helper sets no error target, so this request is built by hand to match the
        // refresh the facade runs after an add.
        afterAdd.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        // The refresh throws, yet the assertions after it find the INACCESSIBLE state and the
        // alert stored on the item. Those writes therefore survive the failed call.
        assertThrows(VmwareDiscoveryServiceException.class, () -> ProgramInside.system(() -> {
            service.refresh(afterAdd);
            return null;
        }));
        // reload is needed here because noUser still holds the state it had when it was created.
        assertEquals(Stateful.STATE.INACCESSIBLE, reload(noUser).getState());
        assertNotNull(reload(noUser).getStateInfo().getAlert());
    }

    /**
     * The host of a deployed transporter, its VMs and a VM in no job gone from the vCenter; the refresh keeps
     * the host and the transporter's VM (not found) and removes the other gone VMs.
     */
    @Test
    void refreshSparesGoneHostOfDeployedTransporterAndRemovesOtherGoneVms() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-gone").setHost("vc-gone.lab.local").setUsername("administrator@vsphere.local").setPassword("secret")));
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        VirtualMachine app = vms(di).get("app-01");
        // The deployment info points at app-01 and its ESXi host. Both are fetched again by id
        // inside the write block rather than taken from the instance that vms returned.
        gr.write(() -> {
            TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.VMWARE).setName("vc-gone-tr").setHost("vc-gone-tr.lab.local")
                    .setPort(9446).setVmwareDeploymentInfo(new VmwareDeploymentInfo().setVm(gr.get(VirtualMachine.class, app.getId()))
                            .setEsxHost(gr.get(VirtualMachine.class, app.getId()).getHost())).setLoadFactor(4).setRuntimeInfo(new RuntimeInfo())
                    .setStateInfo(com.company.product.services.transporter.transporterHost.model.StateInfo.createAfterInitialCreationState())
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            th.applyEditChanges();
            gr.save(th);
        });
        // This removes host-10, which the final assertion shows to be esxi-01.lab.local, the host
        // of app-01.
        VsphereInventory.host("vc-gone.lab.local").entities.remove("host-10");
        // All three VMs leave the inventory, so any VM the refresh keeps must be held by something
        // in the database, here the transporter.
        List.of("vm-100", "vm-101", "vm-102").forEach(morId -> VsphereInventory.removeVm("vc-gone.lab.local", morId));
        refresh(service, di);
        TreeMap<String, String> left = new TreeMap<>();
        gr.read(() -> {
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "virtualCenter", gr.getSingleByAttribute(
                    VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId())))) {
                left.put(vm.getName(), vm.getCondition() + " on " + vm.getHost().getName() + " " + vm.getHost().getCondition());
            }
        });
        // db-01 and web-01 are removed. app-01 and its host remain, both marked NOT_FOUND rather
        // than deleted.
        assertEquals("{app-01=NOT_FOUND on esxi-01.lab.local NOT_FOUND}", left.toString());
    }

    /** A VM that monitoring watches, gone from the vCenter with its host: the refresh keeps both (not found) and removes the other gone VMs. */
    @Test
    void refreshSparesGoneMonitoredVmAndRemovesOtherGoneVms() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-gone-mon").setHost("vc-gone-mon.lab.local").setUsername("administrator@vsphere.local").setPassword("secret")));
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String vid = InventoryTypeService.toVid(vms(di).get("app-01"));
        // The source type is the first element of the pair that fromVid decodes from the VM's vid.
        // Setting monitored to true is what makes the refresh keep this VM.
        gr.write(() -> gr.save(new MonitoringObject().setPosition(0).setSourceVid(vid).setSourceType(InventoryTypeService.fromVid(vid).getOne())
                .setDiscoveryItemId(di.getId()).setMonitored(true).setTemplate(false)));
        VsphereInventory.host("vc-gone-mon.lab.local").entities.remove("host-10");
        List.of("vm-100", "vm-101", "vm-102").forEach(morId -> VsphereInventory.removeVm("vc-gone-mon.lab.local", morId));
        refresh(service, di);
        TreeMap<String, String> left = new TreeMap<>();
        gr.read(() -> {
            VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId()));
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "virtualCenter", vc)) {
                left.put(vm.getName(), vm.getCondition() + " on " + vm.getHost().getName() + " " + vm.getHost().getCondition());
            }
        });
        assertEquals("{app-01=NOT_FOUND on esxi-01.lab.local NOT_FOUND}", left.toString());
    }

    /** A port group of one host (as HostNetworkSystem.addPortGroup makes it) is a network of that host only. */
    @Test
    void portGroupOfOneHostIsLinkedToThatHostOnly() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-pg").setHost("vc-pg.lab.local").setUsername("administrator@vsphere.local").setPassword("secret")));
        // The port group sits in the network folder group-n6. Its "host" attribute names only
        // host-10, and the assertion below shows that is esxi-01.
        VsphereInventory.EntityRecord portGroup = new VsphereInventory.EntityRecord("Network", "network-50", "pg-esxi-01", "group-n6");
        portGroup.attributes.put("host", "host-10");
        VsphereInventory.host("vc-pg.lab.local").entities.put(portGroup.morId, portGroup);
        refresh(service, di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeMap<String, TreeSet<String>> networks = new TreeMap<>();
        gr.read(() -> {
            VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM,
                    gr.get(VmwareDiscoveryItem.class, di.getId()));
            for (EsxHost host : gr.getMultipleByAttribute(EsxHost.class, null, "virtualCenter", vc)) {
                networks.put(host.getName(), new TreeSet<>());
                host.getNetworks().forEach(network -> networks.get(host.getName()).add(network.getName()));
            }
        });
        // DPortGroup-Prod and VM Network appear under both hosts, while pg-esxi-01 appears only
        // under esxi-01. The sets are sorted, so the order in the string is alphabetical.
        assertEquals("{esxi-01.lab.local=[DPortGroup-Prod, VM Network, pg-esxi-01], esxi-02.lab.local=[DPortGroup-Prod, VM Network]}",
                networks.toString());
    }

    /** A VM moved from the cluster to a standalone host of the vCenter is no longer in the cluster. */
    @Test
    void vmMovedToStandaloneHostLeavesTheCluster() throws Exception {
        VmwareDiscoveryService service = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-move").setHost("vc-move.lab.local").setUsername("administrator@vsphere.local").setPassword("secret")));
        refresh(service, di);
        // The id is taken before the move so that placement reads the same VM record after the
        // refresh.
        Long id = vms(di).get("app-01").getId();
        assertEquals("esxi-01.lab.local in Cluster1", placement(id));

        VsphereInventory.HostRecord host = VsphereInventory.host("vc-move.lab.local");
        // These three records build a standalone host: a ComputeResource domain-s50 in host folder
        // group-h4, its HostSystem host-12, and its root ResourcePool resgroup-51. No
        // ClusterComputeResource is involved.
        host.entities.put("domain-s50", new VsphereInventory.EntityRecord("ComputeResource", "domain-s50", "esxi-03.lab.local", "group-h4"));
        host.entities.put("host-12", new VsphereInventory.EntityRecord("HostSystem", "host-12", "esxi-03.lab.local", "domain-s50"));
        host.entities.put("resgroup-51", new VsphereInventory.EntityRecord("ResourcePool", "resgroup-51", "Resources", "domain-s50"));
        // The VM is repointed in both places the inventory keeps: the entity's resourcePool
        // attribute and the VM's runtime host reference.
        host.entities.get("vm-102").attributes.put("resourcePool", "resgroup-51");
        host.vms.get("vm-102").runtime.setHost(new com.vmware.vim25.ManagedObjectReference("HostSystem", "host-12"));
        refresh(service, di);
        // A null cluster on the VM record is rendered as "no cluster" by placement, so this checks
        // that the refresh cleared the link to Cluster1.
        assertEquals("esxi-03.lab.local in no cluster", placement(id));
    }

    /**
     * Reads one VM by id and renders it as "host in cluster". The one-element array carries the
     * text out of the lambda, because a lambda cannot assign a local variable.
     */
    private static String placement(Long vmId) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String[] placed = new String[1];
        gr.read(() -> {
            VirtualMachine vm = gr.get(VirtualMachine.class, vmId);
            placed[0] = vm.getHost().getName() + " in " + (vm.getCluster() == null ? "no cluster" : vm.getCluster().getName());
        });
        return placed[0];
    }

    /**
     * The host is the only field changed; every other setting comes from the stored item that
     * reload returns.
     */
    private static void edit(VmwareDiscoveryService service, VmwareDiscoveryItem di, String host) throws Exception {
        ProgramInside.system(() -> service.update(new UpdateVmwareDiscoveryItemRequest().setDiscoveryItem(reload(di)).setHost(host)));
    }

    /**
     * The item is fetched by id inside a read block. The array carries it out because the lambda
     * cannot assign a local variable.
     */
    private static VmwareDiscoveryItem reload(VmwareDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        VmwareDiscoveryItem[] item = new VmwareDiscoveryItem[1];
        gr.read(() -> item[0] = gr.get(VmwareDiscoveryItem.class, di.getId()));
        return item[0];
    }

    /**
     * afterChange is true for every refresh made through this helper. Unlike the after-add request
     * built in the edit test, it sets no preferred error target.
     */
    private static void refresh(VmwareDiscoveryService service, VmwareDiscoveryItem di) throws Exception {
        ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return null;
        });
    }

    private static Map<String, VirtualMachine> vms(VmwareDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Map<String, VirtualMachine> vms = new TreeMap<>();
        // The shared sets are cleared before reading, so they reflect only this item and this
        // call.
        tags.clear();
        hosts.clear();
        gr.read(() -> {
            VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM,
                    gr.get(VmwareDiscoveryItem.class, di.getId()));
            gr.getMultipleByAttribute(VirtualMachine.class, null, "virtualCenter", vc).forEach(vm -> vms.put(vm.getName(), vm));
            vms.get("web-01").getTags().forEach(tag -> tags.add(tag.getName()));
            gr.getMultipleByAttribute(EsxHost.class, null, "virtualCenter", vc).forEach(host -> hosts.add(host.getName()));
        });
        return vms;
    }
}
