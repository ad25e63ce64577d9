// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo.util;

import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.Hashtable;

/**
 * Reads properties of several objects at once: for each object a table of property path to
 * value, from the object's inventory attributes (absent ones are left out).
 */
public final class PropertyCollectorUtil {

    private PropertyCollectorUtil() {
    }

    public static Hashtable[] retrieveProperties(ManagedObject[] objects, String type, String[] properties) {
        Hashtable[] result = new Hashtable[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Hashtable<String, Object> table = new Hashtable<>();
            VsphereInventory.EntityRecord entity = VsphereInventory.entity(objects[i].getServerConnection().getIp(),
                    objects[i].getMOR().getValue());
            for (String property : properties) {
                if ("name".equals(property) && objects[i] instanceof ManagedEntity entityObject) {
                    table.put(property, entityObject.getName());
                } else if (entity != null && entity.attributes.containsKey(property)) {
                    table.put(property, entity.attributes.get(property));
                }
            }
            result[i] = table;
        }
        return result;
    }
}
