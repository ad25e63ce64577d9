/*
 * Tests adding storage cluster accounts through NetAppDiscoveryService, each against a
 * NetAppStandInServer started on its own loopback address. The add helper creates the item over
 * HTTP on the server's port, refreshes it synchronously with errors sent to the item's alert, and
 * reloads it, so each test checks the stored state right after the call. The first test also
 * registers a vCenter item so the cluster refresh can map a LUN to a datastore. The other tests
 * compare the alert with the description of the alarm or event built for the same item. Every
 * server is stopped in a finally block.
 */
package com.company.product.hypervisors.netapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeSet;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.netapp.discovery.core.NetAppDiscoveryService;
import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppIncorrectCredentialAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppInsufficientPermissionAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppVersionNotSupportedAlarm;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppVolume;
import com.company.product.hypervisors.netapp.discovery.core.operations.NetAppLunAndDataStoreMappingOperation;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.vmware.vim25.mo.VsphereInventory;

import standins.netapp.NetAppStandInServer;

/**
 * A NetApp cluster account (the storage array account the VMware backup from storage snapshots uses) added and
 * refreshed through the discovery service, as an add from the console would after its licence check: its nodes,
 * volumes (but those of a dormant MetroCluster destination) and LUNs are read through ONTAP's REST API (a stand-in). A
 * vCenter datastore on a LUN is mapped to it by the refresh. A wrong password, an account that is not an administrator
 * and a release older than ONTAP 9.6 are refused.
 */
class NetAppDiscoveryBehindLicenceTest {

    @Test
    void discoversTheVolumesAndLunsOfACluster() throws Exception {
        NetAppStandInServer cluster = new NetAppStandInServer("127.0.0.31", "AFF-A400", "9.13.1");
        try {
            cluster.addAccount("admin", "Ontap-Pass-1", "admin");
            cluster.addSvm("svm-prod", "default", "running");
            // svm-dr is a stopped sync_destination SVM; its volume vol_vmfs_mc must not appear
            // among the discovered volumes.
            cluster.addSvm("svm-dr", "sync_destination", "stopped");
            // The volume sizes are 2^41 and 2^40 bytes; the last volume arguments 3, 1 and 0 add
            // up to the 4 asserted for getSnapshotCount below.
            cluster.addVolume("svm-prod", "vol_vmfs", 2199023255552L, 3);
            cluster.addVolume("svm-prod", "vol_nfs", 1099511627776L, 1);
            cluster.addVolume("svm-dr", "vol_vmfs_mc", 2199023255552L, 0);
            // The LUN's last argument is its serial number, which the LUN assertion below reads
            // back unchanged after the equals sign.
            cluster.addLun("svm-prod", "/vol/vol_vmfs/lun0", 2000000000000L, "wCVhB?Mg0Zq8");
            // a vCenter's datastore1 lies on the LUN (its extent's disk is naa.600a0980 + the serial in hex)
            String vcHost = "vc-netapp-" + System.nanoTime() + ".lab.local";
            // The disk attribute is set before the vCenter item is created, so that item's first
            // refresh already reads it.
            VsphereInventory.entity(vcHost, "datastore-20").attributes.put("disk", "naa.600a098077435668423f4d67305a7138");
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            // Creates and refreshes the vCenter item, then returns the id of its datastore named
            // datastore1; orElseThrow fails the test if the refresh produced no such datastore.
            Long datastore = ProgramInside.system(() -> {
                VmwareDiscoveryItem vc = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(vcHost).setHost(vcHost)
                        .setUsername("administrator@vsphere.local").setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC));
                // The vCenter request class is written out in full because this file imports the
                // NetApp RefreshDiscoveryItemRequest of the same simple name.
                vmware.refresh(new com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest(vc).setAfterChange(true));
                return ProgramInside.bean(DatastoreService.class).getByDi(vc).stream().filter(ds -> ds.getName().equals("datastore1"))
                        .findFirst().orElseThrow().getId();
            });
            NetAppDiscoveryItem di = add("127.0.0.31", cluster, "admin", "Ontap-Pass-1");
            // The alert is passed as the assertion message so a failed refresh shows its reason.
            assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
            assertEquals("AFF-A400", di.getModel());
            assertEquals(4, di.getSnapshotCount());
            // names returns a TreeSet, so the result is sorted with vol_nfs before vol_vmfs, and
            // vol_vmfs_mc of svm-dr is absent.
            assertEquals("[vol_nfs, vol_vmfs]", names(NetAppVolume.class, NetAppVolume::getName, di).toString());
            assertEquals("[/vol/vol_vmfs/lun0=wCVhB?Mg0Zq8]", names(NetAppLun.class, l -> l.getName() + "=" + l.getSerialNumber(), di).toString());
            // the cluster's refresh maps the LUN to the datastore on it
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            // A one-element array lets the lambda given to gr.read hand out the name, since a
            // lambda cannot assign to a captured local variable.
            String[] lun = new String[1];
            gr.read(() -> lun[0] = ProgramInside.bean(NetAppLunAndDataStoreMappingOperation.class).getLun(datastore).getName());
            assertEquals("/vol/vol_vmfs/lun0", lun[0]);
        } finally {
            // Stopping in finally releases the server even when an assertion above fails.
            cluster.stop();
        }
    }

    @Test
    void refusesAWrongPasswordAReadOnlyAccountAndAnOldRelease() throws Exception {
        // Three servers on separate addresses: .32 gets a wrong password, .33 has only a readonly
        // account, and .34 reports release 9.5.0.
        NetAppStandInServer cluster = new NetAppStandInServer("127.0.0.32", "FAS8200", "9.13.1");
        NetAppStandInServer readOnly = new NetAppStandInServer("127.0.0.33", "FAS8200", "9.13.1");
        NetAppStandInServer old = new NetAppStandInServer("127.0.0.34", "FAS8200", "9.5.0");
        try {
            cluster.addAccount("admin", "Ontap-Pass-1", "admin");
            readOnly.addAccount("monitor", "Ontap-Pass-1", "readonly");
            old.addAccount("admin", "Ontap-Pass-1", "admin");
            NetAppDiscoveryItem wrong = add("127.0.0.32", cluster, "admin", "not-the-password");
            // The expected text comes from constructing the same alarm for the returned item, so
            // the test follows the alarm's wording whatever it is.
            assertEquals(new NetAppIncorrectCredentialAlarm(wrong).getDescription(), wrong.getStateInfo().getAlert().getDescription());
            NetAppDiscoveryItem monitor = add("127.0.0.33", readOnly, "monitor", "Ontap-Pass-1");
            assertEquals(new NetAppInsufficientPermissionAlarm(monitor).getDescription(), monitor.getStateInfo().getAlert().getDescription());
            NetAppDiscoveryItem older = add("127.0.0.34", old, "admin", "Ontap-Pass-1");
            // The version alarm is also given the localized key name.netapp.di when it is built.
            assertEquals(new NetAppVersionNotSupportedAlarm(older, Lang.toKey("name.netapp.di")).getDescription(),
                    older.getStateInfo().getAlert().getDescription());
            // Each refused item must end INACCESSIBLE and have no volumes stored for it.
            for (NetAppDiscoveryItem di : new NetAppDiscoveryItem[] {wrong, monitor, older}) {
                assertEquals(Stateful.STATE.INACCESSIBLE, di.getState());
                assertEquals("[]", names(NetAppVolume.class, NetAppVolume::getName, di).toString());
            }
        } finally {
            cluster.stop();
            readOnly.stop();
            old.stop();
        }
    }

    @Test
    void refusesAClusterAlreadyAdded() throws Exception {
        NetAppStandInServer cluster = new NetAppStandInServer("127.0.0.35", "FAS8200", "9.13.1");
        // The array is declared outside try so finally can remove whichever items were created,
        // even if a later add throws.
        NetAppDiscoveryItem[] items = new NetAppDiscoveryItem[2];
        try {
            cluster.addAccount("admin", "Ontap-Pass-1", "admin");
            NetAppDiscoveryItem first = items[0] = add("127.0.0.35", cluster, "admin", "Ontap-Pass-1");
            // The second add uses the same host, port and credentials; its alert must equal an
            // EventError64 built from the second item, the key name.netapp.di and the first item.
            NetAppDiscoveryItem again = items[1] = add("127.0.0.35", cluster, "admin", "Ontap-Pass-1");
            assertEquals(Stateful.STATE.OK, first.getState());
            assertEquals(Stateful.STATE.INACCESSIBLE, again.getState());
            assertEquals(new EventError64(again, Lang.toKey("name.netapp.di"), first).getDescription(),
                    again.getStateInfo().getAlert().getDescription());
        } finally {
            // both go, so the cluster can be added again
            ProgramInside.system(() -> {
                for (NetAppDiscoveryItem item : items) {
                    // An entry stays null when its add threw, so only created items are removed.
                    if (item != null) {
                        ProgramInside.bean(NetAppDiscoveryService.class).remove(item);
                    }
                }
                return null;
            });
            cluster.stop();
        }
    }

    /**
     * Names the item "netapp-" plus the host; setAsync(false) makes the refresh finish before the
     * item is reloaded by id, so the returned copy carries the state and alert the refresh wrote.
     */
    private static NetAppDiscoveryItem add(String host, NetAppStandInServer server, String user, String password) throws Exception {
        NetAppDiscoveryService service = ProgramInside.bean(NetAppDiscoveryService.class);
        return ProgramInside.system(() -> {
            NetAppDiscoveryItem di = service.create(new CreateNetAppDiscoveryItemRequest().setName("netapp-" + host).setHost(host)
                    .setPort(server.port()).setProtocolType(NetAppDiscoveryItem.PROTOCOL_TYPE.HTTP).setUsername(user).setPassword(password));
            service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return ProgramInside.bean(GenericResolver.class).get(NetAppDiscoveryItem.class, di.getId());
        });
    }

    /**
     * Collects into a TreeSet the mapped name of every stored entity of the given type whose
     * discoveryItem attribute is the reloaded item; the set sorts the names and drops duplicates.
     */
    private static <T> TreeSet<String> names(Class<T> type, Function<T, String> name, NetAppDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TreeSet<String> names = new TreeSet<>();
        gr.read(() -> gr.getMultipleByAttribute(type, null, "discoveryItem", gr.get(NetAppDiscoveryItem.class, di.getId()))
                .forEach(item -> names.add(name.apply(item))));
        return names;
    }
}
