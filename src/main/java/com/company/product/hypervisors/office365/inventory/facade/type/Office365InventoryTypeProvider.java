/*
 * Declares the Office 365 inventory types and answers lookups over them for InventoryTypeService.
 * A fixed list of TypeInfo entries pairs each type constant with a model class, a display-name key
 * and the OFFICE365 hypervisor type. The static initializer indexes that list into three maps, by
 * class, type name and type UUID, and then registers a provider instance with
 * InventoryTypeService. The resolve overloads are plain map lookups that return null on a miss.
 * getTypesFor maps a type class to constant sets, and resolveSubType derives a sub type string
 * from an item's type group.
 */
package com.company.product.hypervisors.office365.inventory.facade.type;

import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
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
public class Office365InventoryTypeProvider implements InventoryTypeProvider {

    /**
     * There are ten entries. Classes, type names and type UUIDs should each be unique across them,
     * because the maps built below keep only one entry per key.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST =
        CollectionUtils.arl(new TypeInfo[]{
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM,
                Office365DiscoveryItem.class,
                "name.office365.di",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX,
                ExchangeMailbox.class,
                "name.office365.mailbox",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER,
                ExchangeFolder.class,
                "name.office365.mailbox.folder",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_TYPE_GROUP,
                Office365TypeGroup.class,
                "name.office365.type.group",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_ONE_DRIVE,
                OneDrive.class,
                "name.office365.one.drive",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_TEAM,
                Team.class,
                "name.office365.team",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL,
                TeamChannel.class,
                "name.office365.team.channel",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_SHARE_POINT,
                SharePoint.class,
                "name.office365.sp",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_GROUP,
                Office365Group.class,
                "name.office365.group",
                CommonConstants.HvType.OFFICE365
            ),
            TypeInfo.construct(
                Office365Constants.TYPE.OFFICE365_EXCHANGE_BACKUP_OBJECT_PHY,
                Office365PluginBackupObject.class,
                "name.office365.bo.phy",
                CommonConstants.HvType.OFFICE365
            )
        });

    /**
     * The maps are sized to the list, and they must be declared above the static block so they
     * already exist when it fills them.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // If two entries share a key, the later entry in the list replaces the earlier one in that
        // map.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Registration runs once, when the class is loaded, and uses a new instance rather than
        // the Spring-managed bean. It comes after the loop so that the maps are already filled
        // when lookups arrive.
        InventoryTypeService.addProvider(new Office365InventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    /**
     * Any type class other than the five listed yields an empty set rather than null.
     */
    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return Office365Constants.DISCOVERY_ITEMS;
            case MAILBOX:
                return Office365Constants.MAILBOX_ITEMS;
            case DRIVE:
                return Office365Constants.ONE_DRIVE_ITEMS;
            case TEAM:
                return Office365Constants.TEAM_ITEMS;
            case SITE:
                return Office365Constants.SHARE_POINT_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * clazz is ignored. A type group returns its own type's enum name, and its type must be
     * non-null. Mailbox, OneDrive and SharePoint items use their type group's sub type, and every
     * other item returns null.
     */
    @Override
    public String resolveSubType(Class clazz, Object item) {
        String subType = null;
        if (item instanceof Office365TypeGroup) {
            Office365TypeGroup typeGroup = (Office365TypeGroup) item;
            subType = typeGroup.getType().name();
        } else if (item instanceof ExchangeMailbox) {
            subType = InventoryTypeService.getSubType(((ExchangeMailbox) item).getOffice365TypeGroup());
        } else if (item instanceof OneDrive) {
            subType = InventoryTypeService.getSubType(((OneDrive) item).getOffice365TypeGroup());
        } else if (item instanceof SharePoint) {
            subType = InventoryTypeService.getSubType(((SharePoint) item).getOffice365TypeGroup());
        }
        return subType;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        return resolve(clazz, null).getDisplayName();
    }
}
