/*
 * Builds the vCloud inventory type registry: a fixed list of TypeInfo entries is indexed three
 * ways (by model class, by type name and by type UUID) in a static initializer, which then
 * registers a new instance through InventoryTypeService.addProvider. Each resolve overload is a
 * single map lookup, getTypesFor maps a type category to a constant name set from VcloudConstants,
 * and the display-name lookup reuses the class lookup. The maps are filled once at class
 * initialization and are only read afterwards.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.type;

import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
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
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class VcloudInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Every entry is tagged with the vCloud hypervisor type; the snapshot entry has no model
     * class, so CLASS_TO_INFO ends up with a null key for it, which HashMap permits.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, VcloudDiscoveryItem.class, "name.vcloud.di", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DIRECTOR, VcloudDirector.class, "name.vcloud.director", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VC, VirtualCenter.class, "name.vcloud.vc", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_ORG, Organization.class, "name.vcloud.org", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC, VirtualDatacenter.class, "name.vcloud.vdc", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP, Vapp.class, "name.vcloud.vapp", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VM, VirtualMachine.class, "name.vcloud.vm", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_HOST, Host.class, "name.vcloud.host", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DATASTORE, Datastore.class, "name.vcloud.datastore", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK, VappNetwork.class, "name.vcloud.vapp.network", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC_NETWORK, VdcNetwork.class, "name.vcloud.vdc.network", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE, VdcStorageProfile.class, "name.vcloud.vdc.storage.profile", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK, VirtualDisk.class, "name.vcloud.virtual.disk", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VIRTUAL_NIC, VirtualNic.class, "name.vcloud.virtual.nic", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP_STORAGE, VappStorage.class, "name.vcloud.vapp.storage", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_SNAPSHOT, null, "name.vcloud.snapshot", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_BACKUP_OBJECT_PHY, VcloudPluginBackupObject.class, "name.vcloud.bo.phy", CommonConstants.HvType.VCLOUD)

    );

    /**
     * Sized to the list length; if two entries shared a class, name or UUID, the later entry in
     * the list would replace the earlier one in that map.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // The maps are filled before addProvider runs, so the provider already answers lookups as
        // soon as the service holds it.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // The registered instance is created here and is separate from the instance Spring creates
        // because of @Component; both read the same static maps.
        InventoryTypeService.addProvider(new VcloudInventoryTypeProvider());
    }


    /**
     * The item is ignored; the lookup matches the exact class only, so a subclass of a listed
     * model class yields null.
     */
    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    /**
     * A UUID not produced by any listed entry yields null.
     */
    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    /**
     * Categories without a case here, and any categories added later, get an empty immutable set
     * rather than null.
     */
    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case VIRTUAL_DISK:
                return VcloudConstants.VIRTUAL_DISKS;
            case VIRTUAL_NIC:
                return VcloudConstants.VIRTUAL_NICS;
            case STORAGE:
                return VcloudConstants.STORAGES;
            case NETWORK:
                return VcloudConstants.NETWORKS;
            case VM:
                return VcloudConstants.VMS;
            case DISCOVERY_ITEM:
                return VcloudConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * vCloud types have no subtypes, so null is returned for every class and item.
     */
    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // The subType is ignored and the name comes from the class lookup with a null item, so
        // clazz is expected to be one of the registered classes.
        return resolve(clazz, null).getDisplayName();
    }
}
