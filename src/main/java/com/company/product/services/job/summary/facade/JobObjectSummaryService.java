package com.company.product.services.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the summaries of single job objects: their source and target items and what their
 * component mappings point to.
 */
@Service
public class JobObjectSummaryService {

    @Autowired
    private GenericResolver gr;

    /**
     * The summary of the object. The target is the given one (for a target that does not exist
     * yet), else built from the object's existing target.
     */
    public JobObjectSummaryDto createJobObjectSummary(SourceObject sourceObject, MappedItemDto targetDto, String jeStepVid) {
        MappedItemDto target = targetDto != null ? targetDto : toMappedItem(sourceObject.getTargetVid());
        return new JobObjectSummaryDto()
                .setVid(InventoryTypeService.toVid(sourceObject))
                .setSource(toMappedItem(sourceObject.getSourceVid()))
                .setTarget(target);
    }

    /**
     * The targets the object's normal (not skipped) mappings point to, split into storages (for
     * disks) and networks (for adapters). Both sets are present, possibly empty.
     */
    public Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> getMappedComponentType(List<? extends ComponentMapping> mappings) {
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> result = new HashMap<>();
        Set<String> storages = new LinkedHashSet<>();
        Set<String> networks = new LinkedHashSet<>();
        result.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES, storages);
        result.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS, networks);
        if (mappings == null) {
            return result;
        }
        for (ComponentMapping mapping : mappings) {
            if (mapping.getType() != ComponentMapping.MAPPING_TYPE.NORMAL) {
                continue;
            }
            String targetVid = mapping.getTargetNetworkVid() != null ? mapping.getTargetNetworkVid() : mapping.getTargetVid();
            if (targetVid == null) {
                continue;
            }
            Identifiable target = InventoryUtils.get(gr, targetVid);
            String name = target == null ? targetVid : target.getName();
            if (mapping.getSourceVid() != null && InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
                storages.add(name);
            } else {
                networks.add(name);
            }
        }
        return result;
    }

    /**
     * Time of the savepoint the object restores from (its chosen one), null when it has none.
     */
    public DateTime getTargetSavepointTimestamp(SourceObject sourceObject) {
        if (sourceObject.getSavepointVid() == null) {
            return null;
        }
        Object savepoint = InventoryUtils.get(gr, sourceObject.getSavepointVid());
        return savepoint instanceof Savepoint sp ? sp.getCreated() : null;
    }

    /**
     * The disks the object's run copies: the mapped (not skipped) disk mappings, with the
     * capacity and allocation in KB of those disks that are still in the inventory.
     */
    public GetMarkedComponentsInfoResponse getMarkedComponentsInfo(JobObject jobObject) {
        List<String> vids = new ArrayList<>();
        for (ComponentMapping mapping : jobObject.getComponentMappings()) {
            if (mapping.getType() == ComponentMapping.MAPPING_TYPE.NORMAL && mapping.getSourceVid() != null
                    && InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
                vids.add(mapping.getSourceVid());
            }
        }
        return sizeOf(vids);
    }

    /**
     * Count, capacity and allocation (KB) of the disks; disks gone from the inventory count with
     * no size.
     */
    public GetMarkedComponentsInfoResponse sizeOf(List<String> diskVids) {
        long capacity = 0;
        long allocated = 0;
        for (String vid : diskVids) {
            Object disk = InventoryUtils.get(gr, vid);
            if (disk instanceof VmVirtualDisk vmDisk) {
                capacity += vmDisk.getCapacityInKb() == null ? 0 : vmDisk.getCapacityInKb();
                allocated += vmDisk.getAllocatedInKb() == null ? 0 : vmDisk.getAllocatedInKb();
            }
        }
        return new GetMarkedComponentsInfoResponse(diskVids.size(), capacity, allocated, diskVids);
    }

    private MappedItemDto toMappedItem(String vid) {
        MappedItemDto dto = new MappedItemDto().setVid(vid)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN);
        if (vid == null) {
            return dto;
        }
        Identifiable item = InventoryUtils.get(gr, vid);
        if (item == null) {
            return dto;
        }
        dto.setName(item.getName());
        if (item instanceof com.company.product.services.core.model.Hierarchical hierarchical
                && hierarchical.getParent() instanceof Identifiable parent) {
            dto.setParentName(parent.getName()).setParentVid(InventoryTypeService.toVid(parent));
        }
        return dto;
    }
}
