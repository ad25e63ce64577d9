package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError109;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles a failure of a guest operation run through an agent or a transporter: a guest that is
 * not set up for script execution raises the "cannot run in guest" alarm; every failure is logged
 * and rethrown so the action fails.
 */
@Component("ErrorProcessor")
@Scope("prototype")
public class ErrorProcessor {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    public void processException(Exception e, Identifiable vm, String displayName) throws Exception {
        String vmName = vm == null ? "" : vm.getName();
        if (e instanceof ServiceConfigurationException) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError109(displayName, vmName));
        }
        alerter.error(e);
        throw e;
    }
}
