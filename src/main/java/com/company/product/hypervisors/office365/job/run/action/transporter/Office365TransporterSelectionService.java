/*
 * Chooses and locks transporters for a Microsoft 365 backup run. selectAndLockTransporters rejects
 * any job type but backup and asks the inherited detectFixedTransporters for fixed transporters.
 * It then requires a target transporter, falls back to that one when no source transporter was
 * fixed, and hands both to assignTransporterLoad. The parent's host, proxy and LU hooks return
 * empty arrays or null, since there is nothing of that kind to resolve. Each failure seen here,
 * thrown or reported, ends in a fail(false) response rather than an exception.
 */
package com.company.product.hypervisors.office365.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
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
import org.springframework.stereotype.Service;

/**
 * Transporter selection for Microsoft 365 backups. The data is read from Microsoft's cloud by the
 * transporter of the target backup repository, so that transporter is both the source and the
 * target one; Microsoft 365 sources have no host, proxy or LU objects of their own.
 */
@Service
public class Office365TransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        // The whole body is guarded, so any Throwable, including the FeatureNotSupportedException
        // below, is logged through alerter and turned into a failed response instead of reaching
        // the caller.
        try {
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();
            Job.TYPE jobType = request.getJobType();
            // Any job type other than BACKUP is rejected here, and the catch below turns the
            // exception into a logged failure.
            if (jobType != Job.TYPE.BACKUP) {
                throw new FeatureNotSupportedException("Unsupported job type " + jobType);
            }
            // Forwards the request's site recovery action, hv type, activity and target storage
            // vid unchanged to the inherited detection.
            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job,
                request.getSiteRecoveryAction(), jobType, hvType, activity, sourceObject, request.getTargetStorageVid());
            // A failed detection and a missing target transporter both return fail(false) without
            // calling alerter, unlike thrown errors.
            if (detectResponse.isFailed()) return SelectAndLockTransportersResponse.fail(false);
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
            // Without a target transporter there is no source either, because the target is also
            // the source fallback.
            if (tTransporterHost == null) return SelectAndLockTransportersResponse.fail(false);
            // The repository's transporter reads from Microsoft 365 unless the job fixed another.
            TransporterHost sTransporterHost = detectResponse.getsTransporterHost() != null
                ? detectResponse.getsTransporterHost() : tTransporterHost;
            // Passes the request's stop listener, load result, lock flags and disk count through
            // unchanged; when detection fixed only target T, both the source and target arguments
            // are T.
            return assignTransporterLoad(job, options, sourceObject, request.getStopListener(),
                request.getTransporterLoadResult(), request.isLockSourceTransporter(),
                request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        // There is no host hierarchy, so the parent list is empty rather than null.
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        // There is no proxy to resolve, so the result is always null.
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // Microsoft 365 sources have no host, so this always returns null.
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        // Likewise there is no target host, whatever LU object is given.
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        // No source LU objects exist, so the result is an empty array.
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        // The argument may be null, and the result is an empty array either way.
        return new Identifiable[0];
    }
}
