package com.company.product.hypervisors.physical.job.run.strategy.job;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;

import org.springframework.stereotype.Component;

/**
 * Job-level actions of a physical machine's file-level backup: those of its backup, under the
 * file-level activity; its machines are processed by the PhysicalFileLevelJobObjectRunStrategy.
 */
@Component("PhysicalFileLevelJobRunStrategy")
public class FileLevelJobRunStrategy extends BackupJobRunStrategy {

    @Override
    protected Job.TYPE getJobType() {
        return Job.TYPE.FILE_LEVEL;
    }

    @Override
    protected EventConstants.ACTIVITY getActivity() {
        return EventConstants.ACTIVITY.FILE_LEVEL;
    }
}
