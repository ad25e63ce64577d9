package com.company.product.services.job.summary.facade;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job summaries: the summary of an item a summary page opens (found by the hypervisor type of the
 * item, else the default integration) and the text of a job's retention.
 */
@Service
public class JobSummaryService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * The summary of the resource (a job object, storage, tape device, transporter...), in a
     * container (the job) where that matters.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(String containerVid, String resourceVid, String jeStepVid) throws JobSummaryServiceException {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(resourceVid);
            CommonConstants.HvType hvType = typeInfo == null ? null : typeInfo.getHvType();
            IntegrationHolder<AbstractJobSummaryIntegration> integrations =
                    integrationLocatorService.getIntegrations(AbstractJobSummaryIntegration.class);
            AbstractJobSummaryIntegration integration = integrations.get(hvType);
            if (integration == null) {
                throw new JobSummaryServiceException(Lang.get("services.job.summary.not.supported", resourceVid));
            }
            return integration.getSummaryInfo(containerVid, resourceVid, jeStepVid);
        } catch (JobSummaryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * How long the savepoints of a run are kept, as text: the run's own custom retention when it
     * had one (from its schedule), else the job's rule (days/weeks/months/years), its savepoint
     * count, or forever.
     */
    public String renderRetentionPolicy(JobExecution jobExecution, JobOptions jobOptions) {
        if (jobExecution != null && jobExecution.getCustomKeepSavepointType() != null
                && jobExecution.getCustomKeepSavepointCount() != null) {
            return JobUtils.renderJobScheduleRetentionText(jobExecution.getCustomKeepSavepointCount(),
                    jobExecution.getCustomKeepSavepointType(), null);
        }
        if (jobOptions == null || jobOptions.getSavepointRetentionMode() == null) {
            return Lang.get("common.na");
        }
        switch (jobOptions.getSavepointRetentionMode()) {
            case RULESET:
                return Lang.get("service.rendering.retention.ruleset",
                        valueOf(jobOptions.getKeepDayCount()), valueOf(jobOptions.getKeepWeekCount()),
                        valueOf(jobOptions.getKeepMonthCount()), valueOf(jobOptions.getKeepYearCount()));
            case EXACT:
                return Lang.get("service.rendering.retention.exact", valueOf(jobOptions.getMaxSavepointCount()));
            case FOREVER:
            default:
                return Lang.get("service.rendering.retention.forever");
        }
    }

    private static int valueOf(Integer value) {
        return value == null ? 0 : value;
    }
}
