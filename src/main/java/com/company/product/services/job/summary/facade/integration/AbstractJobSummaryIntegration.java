package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.dao.JobSummaryDao;
import com.company.product.services.job.summary.facade.dao.dto.ComponentMappingFields;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.dto.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The hypervisor-specific part of job summaries: what a job's sources add up to, the summaries of
 * the items a summary page opens (job objects, storages, transporters), and the identity of
 * source items. Found per hypervisor type; the Default integration serves the rest.
 */
public abstract class AbstractJobSummaryIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobSummaryDao jobSummaryDao;

    @Autowired
    protected JobObjectSummaryService jobObjectSummaryService;

    /**
     * Adds the hypervisor-specific figures of the job (source sizes, used storages) to the DTO.
     */
    public abstract void collect(Job job, JobInfoDto dto, SummaryContext summaryContext) throws JobSummaryServiceException;

    /**
     * The summary of one item of a job summary page (in a container such as the job).
     */
    public abstract Object getSummaryInfo(String containerVid, String resourceVid, String jeStepVid)
            throws JobSummaryServiceException;

    /**
     * The identity of a source item as savepoint lists show it.
     */
    public abstract ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem);

    /**
     * The components of a job object its runs copy: the mapped disks that still exist (skipped
     * mappings and components gone from the inventory are left out), with their sizes in KB.
     */
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid,
                                                                 Job.TYPE jobType, BackupObject.SOURCE_TYPE sourceType) {
        List<String> vids = new ArrayList<>();
        for (ComponentMappingFields fields : jobSummaryDao.getComponentMappingFields(vid)) {
            if (fields.getType() == ComponentMapping.MAPPING_TYPE.NORMAL && fields.getSourceVid() != null
                    && InventoryUtils.exists(gr, fields.getSourceVid())) {
                vids.add(fields.getSourceVid());
            }
        }
        return jobObjectSummaryService.sizeOf(vids);
    }

    /**
     * Whether runs of the job move data through transporters (so that a summary lists them).
     */
    protected boolean isJobUsesTransporters(Job job) {
        return true;
    }

    /**
     * How many of the job's sources are VMs and templates; integrations that can tell templates
     * apart override this, by default every source counts as a VM.
     */
    public SourceObjectCountDto getSourceObjectCount(Job job) {
        long count = jobSummaryDao.getSourceObjectFields(job).size();
        return new SourceObjectCountDto((int) count, 0);
    }

    /**
     * Summary of a transporter a job uses: name, address, state and version.
     */
    protected Object createTransporterHostSummary(Pair<String, Long> vidInfo) {
        TransporterHost transporterHost = InventoryUtils.getExisting(gr, vidInfo);
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("name", transporterHost.getName());
        summary.put("host", transporterHost.getHost());
        summary.put("port", transporterHost.getPort());
        summary.put("accessible", transporterHost.isAccessible());
        return summary;
    }
}
