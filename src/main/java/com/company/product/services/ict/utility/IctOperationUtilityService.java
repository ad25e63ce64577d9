package com.company.product.services.ict.utility;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Options;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Helpers of the ICT operations that work on any parent of source objects (a job, a site recovery
 * action, or a source object holding child objects).
 */
@Service
public class IctOperationUtilityService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SettingsService settingsService;

    /**
     * The job the parent belongs to.
     */
    public Job getJob(Identifiable sourceObjectParent) {
        if (sourceObjectParent instanceof Job job) {
            return job;
        }
        if (sourceObjectParent instanceof SiteRecoveryAction action) {
            return action.getJob();
        }
        if (sourceObjectParent instanceof SourceObject sourceObject) {
            return sourceObject.getJob();
        }
        throw new FeatureNotSupportedException("Not a source object parent: " + sourceObjectParent);
    }

    /**
     * The hypervisor type of the parent's source objects.
     */
    public CommonConstants.HvType getHvType(Identifiable sourceObjectParent) {
        if (sourceObjectParent instanceof SiteRecoveryAction action) {
            return action.getHvType();
        }
        return getJob(sourceObjectParent).getHvType();
    }

    /**
     * Log prefix naming the job and, for a site recovery action or a parent object, that item.
     */
    public Options createLogPrefixOptions(Identifiable sourceObjectParent) {
        if (sourceObjectParent instanceof Job) {
            return Options.prefixedBy(sourceObjectParent);
        }
        return Options.prefixedBy(getJob(sourceObjectParent), sourceObjectParent);
    }

    /**
     * The administrator may stop ICT from adding new source items to jobs (setting
     * system.job.ict.skip.new.source.item).
     */
    public boolean shouldSkipNewSourceItem() {
        Boolean skip = settingsService.getBooleanValue(SettingsConstants.SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM, false);
        return Boolean.TRUE.equals(skip);
    }

    /**
     * The storage a new disk of the object is mapped to: the storage most of its mapped disks
     * already go to, else the object's target storage. Null when neither is a storage.
     */
    public Storage detectBestStorage(String diskVid, Identifiable sourceObjectParent, SourceObject sourceObject) {
        Map<String, Integer> counts = new HashMap<>();
        if (sourceObject.getComponentMappings() != null) {
            for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
                if (mapping.getType() == ComponentMapping.MAPPING_TYPE.NORMAL && mapping.getTargetVid() != null
                        && !mapping.getTargetVid().equals(diskVid)) {
                    counts.merge(mapping.getTargetVid(), 1, Integer::sum);
                }
            }
        }
        String best = null;
        int bestCount = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount && InventoryUtils.get(gr, entry.getKey()) instanceof Storage) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        if (best == null) {
            best = sourceObject.getTargetStorageVid();
        }
        if (best == null) {
            return null;
        }
        Object storage = InventoryUtils.get(gr, best);
        return storage instanceof Storage ? (Storage) storage : null;
    }
}
