/*
 * Selects and locks transporters for file-level jobs on physical machines. The request must be a
 * FILE_LEVEL job. The inherited fixed-transporter detection then finds source and target
 * transporters, and both go to assignTransporterLoad along with the request's lock flags and disk
 * count. The host, parent and logical-unit hooks return null or empty arrays, so selection rests
 * only on transporters found fixed on physical machines. Detection failures, a missing target and
 * thrown errors all end in the same failed response instead of an exception.
 */
package com.company.product.hypervisors.physical.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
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
public class FileLevelTransporterSelectionService extends AbstractTransporterSelectionService {

    /**
     * Used by the fixed-transporter hooks to find the transporter and proxy transporter on a
     * physical machine.
     */
    @Autowired
    protected PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            final SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();

            Job.TYPE jobType = request.getJobType();
            // Other job types are rejected. The exception is caught below and turned into a failed
            // response, so callers never see it.
            if (jobType != Job.TYPE.FILE_LEVEL) {
                throw new FeatureNotSupportedException("Unsupported job type " + jobType);
            }

            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job,
                    request.getSiteRecoveryAction(),
                    jobType,
                    hvType,
                    activity,
                    sourceObject,
                    request.getTargetStorageVid());

            // If detection fails, the result is a failed response and nothing is locked.
            if (detectResponse.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            // A fixed target transporter is required; the source transporter is not checked here
            // and is passed on as detected.
            if (!detectResponse.istTransporterFixed() || detectResponse.gettTransporterHost() == null) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();

            // Locking and load assignment happen in the base class, which receives the request's
            // lock flags and disk count unchanged.
            return assignTransporterLoad(job,
                    options,
                    sourceObject,
                    request.getStopListener(),
                    request.getTransporterLoadResult(),
                    request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(),
                    request.getDiskCount(),
                    sTransporterHost,
                    tTransporterHost);
        } catch (Throwable t) {
            // Every Throwable, including errors from reattaching or detection, is logged and
            // becomes the same fail(false) result as the cases above.
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        // There is no host hierarchy for physical machines, so no parents are reported.
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(final VirtualHost host) throws TransporterSelectionException {
        // Returns null, so proxy resolution through a host never yields a transporter here.
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // Source and target hosts are always null, so detection cannot go through hosts.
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

    @Override
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        // Only a PhysicalMachine can have a fixed transporter; any other machine type yields null.
        if (virtualMachine instanceof PhysicalMachine) {
            return physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) virtualMachine);
        }
        return null;
    }

    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        // A PhysicalMachine counts as fixed. A TransporterHost counts only when it came from
        // deployment, and any other object does not.
        boolean result = sourceItem instanceof PhysicalMachine;
        if (sourceItem instanceof TransporterHost) {
            result = ((TransporterHost) sourceItem).isFromDeployment();
        }
        return result;
    }

    @Override
    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        // Proxy counterpart of getFixedTransporterOnVm, with the same PhysicalMachine-only rule
        // and a null result otherwise.
        if (virtualMachine instanceof PhysicalMachine) {
            return physicalTransporterHostService
                    .getProxyTransporterOnPhysicalMachine((PhysicalMachine) virtualMachine);
        }
        return null;
    }
}
