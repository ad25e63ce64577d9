package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.rman.OracleRmanExecuteScriptService;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the Oracle RMAN job object steps that run RMAN or SQL*Plus scripts on the database host
 * through its transporter: the database of the job object, running a command, and the step result
 * of a failed or stopped command (the ORA-/RMAN- errors of its output as the reason).
 */
public abstract class AbstractOracleRmanAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    protected OracleRmanExecuteScriptService executeScriptService;

    protected OracleRmanDatabase getDatabase(JobObjectRunContext context) {
        return InventoryUtils.getExisting(gr, context.getSourceObject().getSourceVid());
    }

    /**
     * Runs the command's script on the database host; stops when the job object is stopped.
     */
    protected ExecuteCommandResponse execute(OracleRmanDatabase database, OracleRmanConstants.COMMAND_TYPE type,
            OracleRmanConstants.COMMAND command, List<String> params) throws Exception {
        alerter.info("Oracle RMAN " + command + " on " + database.getName());
        return executeScriptService.executeCommand(new ExecuteCommandRequest(database)
                .setType(type)
                .setCommand(command)
                .setParams(params)
                .setStopListener(getStopListener()));
    }

    /**
     * The step result of a command that did not succeed: stopped, or failed with the errors RMAN
     * printed.
     */
    protected RunJobObjectActionResponse toFailure(OracleRmanConstants.COMMAND command, ExecuteCommandResponse response, boolean canRetry) {
        if (response.isStopped()) {
            return RunJobObjectActionResponse.stopped();
        }
        String reason = OracleRmanUtils.getErrorReason(response.getOutput());
        return RunJobObjectActionResponse.failed(command + " failed" + (StringUtils.isEmpty(reason) ? "" : ": " + reason))
                .setCanRetry(canRetry);
    }
}
