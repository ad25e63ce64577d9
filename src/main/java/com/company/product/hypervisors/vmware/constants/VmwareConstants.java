/*
 * Holds fixed lookup data for the vSphere integration. The TYPE enum identifies inventory objects
 * by their constant names and maps model classes to types. The static sets group type names by
 * role, MAX_HW_VERSION maps ESXi versions to hardware versions, and ESX_ATTR pairs host identity
 * attributes with weights. The sets are built from TYPE when the class is initialized. The value,
 * type name and toString of a TYPE are all the constant name, so any of them round-trips through
 * getByValue.
 */
package com.company.product.hypervisors.vmware.constants;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Constants of the VMware vSphere integration: inventory types, folder and VM kinds, the ESXi
 * identity attributes with their weights, performance counters and hardware versions.
 */
public class VmwareConstants {

    /**
     * Inventory type names (the enum constant names) grouped by the role they play in the
     * inventory, as the inventory type provider hands them out.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.VMWARE_DISCOVERY_ITEM.getTypeName());
    /**
     * Each set holds getTypeName() results, which equal the constant names, so VMS is {"VM"}.
     * STORAGES is the only group with two types: datastores and datastore clusters.
     */
    public static final Set<String> VMS = CollectionUtils.set(TYPE.VM.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.VMWARE_DATASTORE.getTypeName(),
            TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.VMWARE_NETWORK.getTypeName());
    public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(TYPE.VMWARE_VDISK.getTypeName());
    public static final Set<String> VIRTUAL_NICS = CollectionUtils.set(TYPE.VMWARE_VNIC.getTypeName());

    /**
     * The highest virtual hardware version each ESXi version runs, in ascending order of version.
     */
    public static final Map<String, Long> MAX_HW_VERSION;

    static {
        // LinkedHashMap keeps the insertion order, so iteration runs from "5.0" up to "8.0.2" as
        // listed. Keys are plain strings and need exact text: "7.0.1" gives 18, while "7.0.3"
        // gives null.
        Map<String, Long> versions = new LinkedHashMap<>();
        versions.put("5.0", 8L);
        versions.put("5.1", 9L);
        versions.put("5.5", 10L);
        versions.put("6.0", 11L);
        versions.put("6.5", 13L);
        versions.put("6.7", 14L);
        versions.put("7.0", 17L);
        versions.put("7.0.1", 18L);
        versions.put("7.0.2", 19L);
        versions.put("8.0", 20L);
        versions.put("8.0.2", 21L);
        // The wrapper makes the shared map read-only, so any put on MAX_HW_VERSION throws
        // UnsupportedOperationException.
        MAX_HW_VERSION = Collections.unmodifiableMap(versions);
    }

    /**
     * Value, type name and type uuid all derive from name(), so renaming a constant changes all
     * three at once for every stored VID and set that uses it.
     */
    public enum TYPE implements HasTypeId {
        VMWARE_DISCOVERY_ITEM,
        VMWARE_VC,
        VMWARE_DATACENTER,
        VMWARE_CLUSTER,
        VMWARE_ESX,
        VMWARE_FOLDER,
        VMWARE_RESOURCE_POOL,
        VM,
        VMWARE_DATASTORE,
        VMWARE_DATASTORE_CLUSTER,
        VMWARE_NETWORK,
        VMWARE_VDISK,
        VMWARE_VNIC,
        VMWARE_TAG,
        VMWARE_SNAPSHOT,
        VMWARE_HOST_MONITORING,
        VMWARE_VM_MONITORING,
        VMWARE_DS_MONITORING,
        VMWARE_BACKUP_OBJECT_PHY;

        /**
         * The value is the constant name, so VIDs built from it parse back with valueOf.
         */
        public String getValue() {
            return name();
        }

        @Override
        public String toString() {
            return name();
        }

        /**
         * This overloads equals with a String parameter rather than overriding Object.equals.
         * TYPE.VM.equals("VM") is true, while an argument that is a TYPE resolves to the inherited
         * identity equals.
         */
        public boolean equals(String val) {
            return name().equals(val);
        }

        /**
         * Scans the constants in order. An unknown or null value matches nothing and yields null
         * instead of the exception valueOf would throw.
         */
        public static TYPE getByValue(String value) {
            for (TYPE type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The String hash of the constant name is widened from int to long, so the uuid can be
            // negative. It stays the same as long as the name does not change.
            return (long) name().hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }

        /**
         * The type of an inventory object; objects of other classes throw FeatureNotSupportedException.
         */
        public static TYPE getByClass(Object o) {
            // The checks run top to bottom and the first match returns. An object that is an
            // instance of several listed classes therefore gets the earliest type. The five types
            // from VMWARE_SNAPSHOT onward are never returned here.
            if (o instanceof VmwareDiscoveryItem) return VMWARE_DISCOVERY_ITEM;
            if (o instanceof VirtualCenter) return VMWARE_VC;
            if (o instanceof Datacenter) return VMWARE_DATACENTER;
            if (o instanceof Cluster) return VMWARE_CLUSTER;
            if (o instanceof EsxHost) return VMWARE_ESX;
            if (o instanceof Folder) return VMWARE_FOLDER;
            if (o instanceof ResourcePool) return VMWARE_RESOURCE_POOL;
            if (o instanceof VirtualMachine) return VM;
            if (o instanceof Datastore) return VMWARE_DATASTORE;
            if (o instanceof DatastoreCluster) return VMWARE_DATASTORE_CLUSTER;
            if (o instanceof Network) return VMWARE_NETWORK;
            if (o instanceof VirtualDisk) return VMWARE_VDISK;
            if (o instanceof VirtualNic) return VMWARE_VNIC;
            if (o instanceof Tag) return VMWARE_TAG;
            // Null and any class not listed above, such as a plain String, end here.
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * The kind of a vSphere folder: the child type it holds.
     */
    public enum FOLDER_TYPE {
        DATACENTER,
        HOST,
        VM,
        DATASTORE,
        NETWORK
    }

    public enum VM_TYPE {
        VM,
        TEMPLATE
    }

    public enum SUBTYPE {
        VAPP
    }

    /**
     * Attributes that identify an ESXi host, with the points a match is worth. Universal
     * attributes are the same whichever vCenter or direct connection reports the host.
     */
    public enum ESX_ATTR {
        /**
         * The weights of all seven attributes add up to 15. MOR_ID is the only attribute that is
         * not universal, so the universal ones add up to 14.
         */
        MOR_ID(1, false),
        HW_UUID(3, true),
        HOSTNAME(2, true),
        VERSION(1, true),
        SERVICE_TAG(2, true),
        MANAGEMENT_ADDRESS(3, true),
        SSL_THUMBPRINT(3, true);

        private final int weight;
        private final boolean universal;

        ESX_ATTR(int weight, boolean universal) {
            this.weight = weight;
            this.universal = universal;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isUniversal() {
            return universal;
        }
    }

    /**
     * vSphere performance counters, by their "group.name.rollup" key.
     */
    public enum MONITORING_COUNTER_TYPE {
        CPU_USAGE_AVERAGE("cpu.usage.average"),
        CPU_USAGEMHZ_AVERAGE("cpu.usagemhz.average"),
        DISK_CAPACITY_LATEST("disk.capacity.latest"),
        DISK_USED_LATEST("disk.used.latest");

        private final String value;

        MONITORING_COUNTER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * toString returns the counter key rather than the constant name, so concatenation and
         * logging show, for example, "disk.used.latest".
         */
        @Override
        public String toString() {
            return value;
        }
    }
}
