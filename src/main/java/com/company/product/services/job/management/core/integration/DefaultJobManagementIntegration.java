package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Job management for hypervisor types without an integration of their own (so that another
 * type's integration never answers for them): targets are taken as given, objects have no
 * children, and actions have no hypervisor-specific details. Every repository type and data
 * storage type is allowed (the interface defaults).
 */
@Component
public class DefaultJobManagementIntegration implements JobManagementIntegration {

    /**
     * The raw targets are used in the order given; missing ones stay empty.
     */
    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets, boolean fromBackup,
                                            boolean toOriginalLocation) {
        if (rawTargets != null) {
            vidList.addAll(Arrays.asList(rawTargets));
        }
    }

    /**
     * The target storages are the ones the editor gave; nothing is derived.
     */
    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
    }

    /**
     * Without hypervisor knowledge the original location is not known from a savepoint; the
     * object keeps the targets it has.
     */
    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    /**
     * Objects of these hypervisor types have no children.
     */
    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
    }
}
