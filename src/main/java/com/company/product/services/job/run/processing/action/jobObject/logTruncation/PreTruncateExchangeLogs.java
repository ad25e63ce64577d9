package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.ValidationUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the data copy of a VM whose Exchange logs the job truncates, checks that the truncation
 * after the copy can be done: the source is a powered-on Windows machine and the job object names
 * the guest credential to run it with. A job object without truncation is skipped; one whose
 * truncation cannot be done is reported and goes on (the copy itself is not affected).
 */
@Component("PreTruncateExchangeLogs")
@Scope("prototype")
public class PreTruncateExchangeLogs extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobOptions options = context.getJob().getJobOptions();
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            if (options == null || options.getExchangeLogTruncationMode() == null
                    || options.getExchangeLogTruncationMode() == JobOptions.LOG_TRUNCATION_MODE.NONE
                    || !sourceObject.getExchangeLogTruncationEnabled()) {
                return RunJobObjectActionResponse.skipped();
            }
            String problem = findProblem(sourceObject);
            if (problem != null) {
                alerter.warn("Exchange logs of " + context.getSrcInfo().getName() + " will not be truncated: " + problem);
                return RunJobObjectActionResponse.skipped(problem);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Truncation is an extra of the backup: a failed check does not stop the copy.
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    private String findProblem(SourceObject sourceObject) {
        String credentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        if (!ValidationUtils.isValidVid(credentialVid) || InventoryUtils.get(gr, credentialVid) == null) {
            return "no guest credential is set";
        }
        Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (!(source instanceof VirtualMachine vm)) {
            return null;
        }
        if (!vm.isWindowsPlatform()) {
            return "the guest OS is not Windows";
        }
        if (!vm.isPoweredOn()) {
            return "the VM is not powered on";
        }
        return null;
    }
}
