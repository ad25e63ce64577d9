package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.TapeService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the job-level actions of jobs that read from or write to tape: the tape and cartridge
 * services.
 */
public abstract class AbstractJobTapeAction extends AbstractJobAction {

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * True only for a BACKUP_COPY job whose target storage is TAPE.
     */
    protected boolean isBackupCopyToTape(final Job job) {
        return job.getType() == Job.TYPE.BACKUP_COPY && job.getTargetStorageType() == Job.TARGET_STORAGE_TYPE.TAPE;
    }
}
