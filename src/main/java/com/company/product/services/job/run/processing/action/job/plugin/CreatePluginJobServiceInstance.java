package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates, once per run, the plugin job services the run needs and keeps them in the run's
 * {@link HypervisorPluginHolder}, where the data copies of all job objects find them by the
 * hypervisor type of their source: one for the job's hypervisor and one for the hypervisor of
 * every source among the run's execution steps (a backup copy or a recovery reads backups whose
 * hypervisor may differ from the job's, e.g. physical machines recovered to VMs). Types without a
 * plugin (e.g. NONE) are skipped.
 */
@Component(CreatePluginJobServiceInstance.BEAN_NAME)
@Scope("prototype")
public class CreatePluginJobServiceInstance extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "CreatePluginJobServiceInstance";

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        Job job = context.getJob();
        HypervisorPluginHolder holder = context.hasActionState(HypervisorPluginHolder.class)
                ? context.getActionState(HypervisorPluginHolder.class)
                : new HypervisorPluginHolder();

        Set<CommonConstants.HvType> hvTypes = new LinkedHashSet<>();
        hvTypes.add(job.getHvType());
        ExecutionStepState executionSteps = context.getActionState(ExecutionStepState.class);
        if (executionSteps != null) {
            synchronized (executionSteps.getJobObjectToStep()) {
                for (ExecutionStepMetadata metadata : executionSteps.getJobObjectToStep().values()) {
                    if (metadata.getSrcInfo() != null && metadata.getSrcInfo().getHvType() != null) {
                        hvTypes.add(metadata.getSrcInfo().getHvType());
                    }
                }
            }
        }
        try {
            for (CommonConstants.HvType hvType : hvTypes) {
                PluginConstants.PLUGIN_TYPE pluginType = toPluginType(hvType);
                if (pluginType == null || holder.getJobService(hvType) != null) {
                    continue;
                }
                Plugin plugin = pluginService.createPluginInstance(pluginType, new PluginLogServiceImpl(alerter, alerterDump));
                holder.addJobService(hvType, plugin.getJobService());
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(true);
        }
        context.addActionState(holder);
        return RunJobActionResponse.succeeded();
    }

    /**
     * The plugin of a hypervisor type has the type's name; null when there is none.
     */
    private static PluginConstants.PLUGIN_TYPE toPluginType(CommonConstants.HvType hvType) {
        if (hvType == null) {
            return null;
        }
        for (PluginConstants.PLUGIN_TYPE type : PluginConstants.PLUGIN_TYPE.values()) {
            if (type.name().equals(hvType.name())) {
                return type;
            }
        }
        return null;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
