package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks a transporter selection service to choose the source and target transporters for one job
 * object, take their load and optionally lock them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelectAndLockTransportersRequest {
    private SourceObjectInfo srcInfo;
    private SourceObject sourceObject;
    /** all source objects of the job, for selection that considers the whole job */
    private List<? extends SourceObject> sourceObjects;
    private CommonConstants.HvType hvType;
    private boolean lockSourceTransporter;
    private boolean lockTargetTransporter;
    /** number of disks the job object processes, the unit of transporter load */
    private int diskCount;
    private TransporterDetectionResponse transporterDetectionResponse;
    /** the load registered for the job object when the job run started */
    private LoadResult transporterLoadResult;
    private Job job;
    private Job.TYPE jobType;
    private EventConstants.ACTIVITY activity;
    /** the site recovery action the selection is made for, or null */
    private SiteRecoveryAction siteRecoveryAction;
    /** options that override the job's options (site recovery actions), or null */
    private JobOptions options;
    private String targetStorageVid;
    /** recovery from tape: the cartridge read and the transporter of its tape device */
    private TapeCartridge sourceCartridge;
    private TransporterHost sourceCartridgeTransporter;
    private StopListener stopListener;

    /**
     * The options the selection follows: the explicit ones, else the job's.
     */
    public JobOptions getOptions() {
        return options != null ? options : (job == null ? null : job.getJobOptions());
    }
}
