package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.fileLevel;

import com.company.product.api.plugin.plugins.physical.job.backup.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractBackupDataCopyPhysical;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of a file-level job object: the agent on the physical machine backs the files and folders the job
 * object names (its component mappings, by path) up into the target repository as a file-level backup. A job object
 * naming no path has nothing to back up and fails.
 */
@Component(FileLevelDataCopy.BEAN_NAME)
@Scope("prototype")
public class FileLevelDataCopy extends AbstractBackupDataCopyPhysical {

    public static final String BEAN_NAME = "FileLevelDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FILE_LEVEL);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected BackupObject.SOURCE_TYPE getSourceType() {
        return BackupObject.SOURCE_TYPE.FILE_LEVEL;
    }

    @Override
    protected PhysicalBackupJob createPluginJob(SourceObject sourceObject, PhysicalMachine machine) throws JobRunnerException {
        List<String> paths = new ArrayList<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (!cm.isSkipped() && cm.getSourceIdentifier() != null) {
                paths.add(cm.getSourceIdentifier());
            }
        }
        if (paths.isEmpty()) {
            throw new JobRunnerException("no files or folders of " + machine.getName() + " to back up");
        }
        return new FileLevelBackupJob().setPaths(paths);
    }
}
