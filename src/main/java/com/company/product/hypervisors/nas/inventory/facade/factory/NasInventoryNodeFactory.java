/*
 * Builds inventory tree node DTOs from NAS discovery model objects, with one overload each for
 * discovery items, groups and file shares. Each overload takes the id from the model object and a
 * vid from InventoryTypeService.toVid. Names, accessibility or share details are copied as each
 * kind needs. None of the overloads reads fillInExtendedInfo, so the same node is built whatever
 * value is passed.
 */
package com.company.product.hypervisors.nas.inventory.facade.factory;

import com.company.product.api.hypervisors.nas.inventory.model.NasDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.nas.inventory.model.NasGroupNodeDto;
import com.company.product.api.hypervisors.nas.inventory.model.NasShareNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

@Component
public class NasInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * The node is marked replicable with zero flags for every discovery item; only id, vid, name
     * and accessibility come from the item itself.
     */
    protected InventoryNode create(NasDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new NasDiscoveryItemNodeDto().setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    protected InventoryNode create(NasGroup nasGroup, boolean fillInExtendedInfo) {
        // The node's label is the localized text for "nas.fileshare.all", not a name taken from
        // the group; only the id and the vid come from nasGroup.
        NasGroupNodeDto nasGroupNodeDto = new NasGroupNodeDto(nasGroup.getId(), Lang.get("nas.fileshare.all"));
        nasGroupNodeDto.setVid(InventoryTypeService.toVid(nasGroup));
        return nasGroupNodeDto;
    }

    protected InventoryNode create(NasFileShare nasFileShare, boolean fillInExtendedInfo) {
        // The licensed-unit set holds exactly one UUID. The last argument is the vid of the
        // transporter host of the share's discovery item, so a share without a discovery item
        // throws NullPointerException here.
        NasShareNodeDto nasShareNodeDto = new NasShareNodeDto(nasFileShare.getUuid(), nasFileShare.getCapacity(),
                CollectionUtils.set(nasFileShare.getLicensedUnitIdentifier().toUuid()), InventoryTypeService.toVid(nasFileShare
                .getDiscoveryItem().getTransporterHost()));
        nasShareNodeDto.setIdentifier(nasFileShare.getId())
                .setVid(InventoryTypeService.toVid(nasFileShare))
                .setName(nasFileShare.getName())
                .setSubType(InventoryTypeService.getSubType(nasFileShare))
                .setAccessible(nasFileShare.isAccessible());
        return nasShareNodeDto;
    }

}
