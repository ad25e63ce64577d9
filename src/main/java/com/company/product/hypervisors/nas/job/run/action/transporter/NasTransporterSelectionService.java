/*
 * Selects and locks transporters for NAS backup jobs, using only the fixed transporters found by
 * the inherited detection step. For a NAS file share source item, the fixed transporter comes from
 * the file share service. The host-based hooks return empty arrays or null, so no host, proxy or
 * logical-unit lookup ever supplies a transporter here. A non-backup job type, a failed detection,
 * or the absence of a fixed target transporter each end in a failed response. Any throwable is
 * logged and also becomes a failed response, so callers never see an exception from
 * selectAndLockTransporters.
 */
package com.company.product.hypervisors.nas.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NasTransporterSelectionService extends AbstractTransporterSelectionService {
    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();
            Job.TYPE jobType = request.getJobType();
            // Only BACKUP jobs are handled. The exception thrown for other types is caught below,
            // so the caller receives fail(false) rather than the exception.
            if (jobType != Job.TYPE.BACKUP) {
                throw new FeatureNotSupportedException("Unsupported job type " + jobType);
            }

            // resolve fixed transporters (if any) that need to be used by the job
            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job,
                request.getSiteRecoveryAction(), jobType, hvType, activity, sourceObject, request.getTargetStorageVid());
            // Two checks must both pass before load is assigned: detection must succeed, and it
            // must report a fixed target transporter with a non-null host. Otherwise the method
            // returns fail(false) without locking anything.
            if (detectResponse.isFailed()) return SelectAndLockTransportersResponse.fail(false);
            if (!detectResponse.istTransporterFixed() || detectResponse.gettTransporterHost() == null)
                return SelectAndLockTransportersResponse.fail(false);
            // Only the target host is checked for null. The source host is passed to
            // assignTransporterLoad exactly as detection returned it.
            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();

            // assign transporter load for the selected/fixed transporters
            return assignTransporterLoad(job, options, sourceObject, request.getStopListener(),
                request.getTransporterLoadResult(), request.isLockSourceTransporter(),
                request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
        } catch (Throwable t) {
            // Catching Throwable also covers the unsupported-type exception and any failure from
            // detection or load assignment. All of them are logged and mapped to the same failed
            // response.
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    /**
     * NAS sources have no host hierarchy, so this hook and the next five return empty arrays or
     * null instead of resolving anything.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    /**
     * Any source item that is not a NasFileShare yields null, meaning it has no fixed transporter.
     */
    @Override
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        if (sourceItem instanceof NasFileShare) {
            return nasFileShareService.getTransporter((NasFileShare) sourceItem);
        }
        return null;
    }
}
