package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

/**
 * First of the VM verification steps of a backup: decides whether the job object is verified. It is not when the
 * job has no verification, when the licence does not allow it, or when the verification target is missing or an
 * ESXi host under the free licence (it has no API to boot the VM from the backup). A job object that is not
 * verified has the later verification steps skipped; the backup itself is not affected.
 */
@Component(CheckTargetHostLicense.BEAN_NAME)
@Scope("prototype")
public class CheckTargetHostLicense extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareCheckTargetHostLicense";

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private VmwareTransporterSelectionService transporterSelectionService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            String reason = findReasonToSkip(gr.reattach(context.getJob()).getJobOptions());
            if (reason == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            context.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped(reason);
        } catch (Throwable t) {
            alerter.error(t);
            context.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    private String findReasonToSkip(JobOptions options) throws Exception {
        if (options == null || options.getVmVerificationType() == null || options.getVmVerificationType() == JobOptions.VM_VERIFICATION_TYPE.NONE) {
            return "no VM verification";
        }
        if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false)) {
            return "the licence does not allow VM verification";
        }
        Identifiable target = InventoryUtils.get(gr, options.getVmVerificationTargetVid());
        EsxHost host = null;
        for (Identifiable lu : target == null ? new Identifiable[0] : transporterSelectionService.getTargetLuObjects(target)) {
            if (host == null && lu instanceof EsxHost esx) {
                host = esx;
            }
        }
        if (host == null) {
            return "the VM verification target " + options.getVmVerificationTargetVid() + " is not found";
        }
        if (host.isFreeEsx()) {
            return "the VM verification host " + host.getName() + " runs under the free ESXi licence";
        }
        return null;
    }
}
