package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Once the switch-over is done, the machine the job object switched to is kept for good: it is
 * no longer a temporary (volatile) object of the job, so its volatile object records are
 * forgotten and the volatile object cleanup does not remove it.
 */
@Component("ForgetVolatileObject")
@Scope("prototype")
public class ForgetVolatileObject extends AbstractReplicaVmAction implements SupportsMainJoRun {

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            VirtualMachine vm = getVm(getSwitchTargetVmVid(context));
            if (vm == null || vm.getPluginIdentifier() == null) {
                return RunJobObjectActionResponse.skipped();
            }
            gr.write(() -> {
                List<VolatileObject> records = gr.getMultipleByAttribute(VolatileObject.class, null,
                        VolatileObject.FIELD_OBJECT_ID, vm.getPluginIdentifier(), VolatileObject.FIELD_STATE, VolatileObject.STATE.CREATED);
                for (VolatileObject record : records) {
                    alerter.info("forgetting the volatile object " + record.getName() + " of " + vm.getName());
                    gr.remove(record);
                }
            });
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
