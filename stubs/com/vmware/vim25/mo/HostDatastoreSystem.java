// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Datastores of an ESXi host: mounting a snapshot copy of a VMFS volume under a new signature
 * and removing a datastore.
 */
public class HostDatastoreSystem extends ManagedObject {

    private final String hostMorId;

    public HostDatastoreSystem(ServerConnection serverConnection, ManagedObjectReference mor, String hostMorId) {
        super(serverConnection, mor);
        this.hostMorId = hostMorId;
    }

    /**
     * Mounts the unresolved copy of the volume as a new datastore "snap-XXXX-&lt;label&gt;"; the
     * task result holds the new datastore's reference.
     */
    public Task resignatureUnresolvedVmfsVolume_Task(String volumeUuid) {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        VsphereInventory.EntityRecord host = record.entities.get(hostMorId);
        if (host == null) {
            return Task.failed(getServerConnection(), "ResignatureUnresolvedVmfsVolume_Task", new com.vmware.vim25.ManagedObjectNotFound(),
                    "Host " + hostMorId + " not found");
        }
        String morId = "datastore-" + record.next();
        String name = "snap-" + Long.toHexString(record.next()) + "-" + volumeUuid;
        VsphereInventory.EntityRecord datastore = new VsphereInventory.EntityRecord("Datastore", morId, name, null);
        datastore.attributes.put("type", "VMFS");
        datastore.attributes.put("snapshotOf", volumeUuid);
        record.entities.put(morId, datastore);
        String list = host.attribute("datastores", "");
        host.attributes.put("datastores", list.isEmpty() ? morId : list + "," + morId);
        com.vmware.vim25.HostResignatureRescanResult result = new com.vmware.vim25.HostResignatureRescanResult();
        result.setResult(new ManagedObjectReference("Datastore", morId));
        return Task.succeeded(getServerConnection(), "ResignatureUnresolvedVmfsVolume_Task", result);
    }

    public void removeDatastore(Datastore datastore) {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        String morId = datastore.getMOR().getValue();
        if (record.entities.remove(morId) == null) {
            throw new com.vmware.vim25.ManagedObjectNotFound();
        }
        for (VsphereInventory.EntityRecord host : record.ofType("HostSystem")) {
            List<String> ids = new ArrayList<>(List.of(host.attribute("datastores", "").split(",")));
            if (ids.remove(morId)) {
                host.attributes.put("datastores", String.join(",", ids));
            }
        }
    }
}
