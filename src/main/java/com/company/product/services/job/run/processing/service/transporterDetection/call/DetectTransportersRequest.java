/*
 * Carries, through chained setters generated by Lombok, what a job-level detection needs: the job,
 * its hypervisor type, the activity, the objects to check and a stop listener.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks whether transporters are available to process the job's source objects before the job
 * objects run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectTransportersRequest {
    private Job job;
    private CommonConstants.HvType hvType;
    private EventConstants.ACTIVITY activity;
    /**
     * The wildcard type accepts a list of any SourceObject subtype as it is.
     */
    private List<? extends SourceObject> sourceObjects;
    private SiteRecoveryAction siteRecoveryAction;
    private StopListener stopListener;
}
