/*
 * Holds the Cloud Director inventory type enum, sets of type names grouped by role, and the vApp
 * and VM status enum. TYPE maps model objects to constants through getByClass. Each of TYPE's
 * name-like accessors returns the constant's name, so the sets hold exactly the strings
 * getTypeName returns. The status enum pairs each record status string with its numeric code.
 */
package com.company.product.hypervisors.vcloud.constants;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappStorage;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Constants of the VMware Cloud Director integration: inventory types and the status codes Cloud
 * Director reports for vApps and VMs.
 */
public class VcloudConstants {

    /** Inventory type names (the enum constant names) grouped by role. */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.VCLOUD_DISCOVERY_ITEM.getTypeName());
    /**
     * Each set is built from getTypeName, so renaming an enum constant changes the strings held
     * here too.
     */
    public static final Set<String> VMS = CollectionUtils.set(TYPE.VCLOUD_VM.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.VCLOUD_DATASTORE.getTypeName(),
            TYPE.VCLOUD_VDC_STORAGE_PROFILE.getTypeName(), TYPE.VCLOUD_VAPP_STORAGE.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.VCLOUD_VDC_NETWORK.getTypeName(),
            TYPE.VCLOUD_VAPP_NETWORK.getTypeName());
    public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(TYPE.VCLOUD_VIRTUAL_DISK.getTypeName());
    public static final Set<String> VIRTUAL_NICS = CollectionUtils.set(TYPE.VCLOUD_VIRTUAL_NIC.getTypeName());

    public enum TYPE implements HasTypeId {
        VCLOUD_DISCOVERY_ITEM,
        VCLOUD_DIRECTOR,
        VCLOUD_VC,
        VCLOUD_ORG,
        VCLOUD_VDC,
        VCLOUD_VDC_NETWORK,
        VCLOUD_VDC_STORAGE_PROFILE,
        VCLOUD_VAPP,
        VCLOUD_VAPP_NETWORK,
        VCLOUD_VAPP_STORAGE,
        VCLOUD_VM,
        VCLOUD_VIRTUAL_DISK,
        VCLOUD_VIRTUAL_NIC,
        VCLOUD_HOST,
        VCLOUD_DATASTORE,
        /**
         * VCLOUD_SNAPSHOT and VCLOUD_BACKUP_OBJECT_PHY have no branch in getByClass, so no object
         * maps to them there.
         */
        VCLOUD_SNAPSHOT,
        VCLOUD_BACKUP_OBJECT_PHY;

        public String getValue() {
            return name();
        }

        @Override
        public String toString() {
            return name();
        }

        @Override
        public Long getTypeUuid() {
            // The uuid is derived from the name, not stored. It is the String hashCode of the
            // constant name widened to long, so it keeps its sign and can be negative. It stays
            // the same as long as the name does.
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
            // The checks run in order and the first match wins. If one model class extended
            // another, the subtype's check would have to come before its supertype's.
            if (o instanceof VcloudDiscoveryItem) return VCLOUD_DISCOVERY_ITEM;
            if (o instanceof VcloudDirector) return VCLOUD_DIRECTOR;
            if (o instanceof VirtualCenter) return VCLOUD_VC;
            if (o instanceof Organization) return VCLOUD_ORG;
            if (o instanceof VirtualDatacenter) return VCLOUD_VDC;
            if (o instanceof VdcNetwork) return VCLOUD_VDC_NETWORK;
            if (o instanceof VdcStorageProfile) return VCLOUD_VDC_STORAGE_PROFILE;
            if (o instanceof Vapp) return VCLOUD_VAPP;
            if (o instanceof VappNetwork) return VCLOUD_VAPP_NETWORK;
            if (o instanceof VappStorage) return VCLOUD_VAPP_STORAGE;
            if (o instanceof VirtualMachine) return VCLOUD_VM;
            if (o instanceof VirtualDisk) return VCLOUD_VIRTUAL_DISK;
            if (o instanceof VirtualNic) return VCLOUD_VIRTUAL_NIC;
            if (o instanceof Host) return VCLOUD_HOST;
            if (o instanceof Datastore) return VCLOUD_DATASTORE;
            // Any object not matched above reaches this line. So does null, since instanceof is
            // false for null.
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Status of a vApp or VM: the record status string (key) and the numeric status code (value)
     * Cloud Director reports.
     */
    public enum VAPP_VM_STATUS {
        /**
         * The codes are not contiguous: 2, 5 and 9 have no constant, and FAILED_CREATION uses -1.
         * Nothing here looks a constant up by its code.
         */
        FAILED_CREATION("FAILED_CREATION", -1),
        UNRESOLVED("UNRESOLVED", 0),
        RESOLVED("RESOLVED", 1),
        SUSPENDED("SUSPENDED", 3),
        POWERED_ON("POWERED_ON", 4),
        UNKNOWN("UNKNOWN", 6),
        UNRECOGNIZED("UNRECOGNIZED", 7),
        POWERED_OFF("POWERED_OFF", 8),
        MIXED("MIXED", 10);

        private final String key;
        private final int value;

        /**
         * In every constant the key equals the constant's name, so getKey and name() return the
         * same string.
         */
        VAPP_VM_STATUS(String key, int value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public int getValue() {
            return value;
        }
    }
}
