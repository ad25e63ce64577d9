package com.company.product.services.autoupdate.execution;

import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The records of the automatic updates (AutoUpdateExecutions): one per update, from its start to
 * its outcome with the remote transporter counts.
 */
@Service
public class AutoUpdateExecutionService {

    @Autowired
    private GenericResolver gr;

    /**
     * Records the start of an update.
     */
    public AutoUpdateExecution createExecution(String name) throws Exception {
        return gr.writeAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.save(new AutoUpdateExecution()
                        .setName(name)
                        .setState(AutoUpdateExecution.STATE.RUNNING)
                        .setStarted(DatetimeUtils.getCurrentDatetime()));
            }
        });
    }

    /**
     * The newest update record, or null when there is none.
     */
    @N
    public AutoUpdateExecution getLastExecution() {
        return gr.getSingleByAttribute(AutoUpdateExecution.class, Restriction.desc("id").max(1));
    }

    /**
     * Records the outcome of an update; transporterStarted is when the remote transporter update
     * began.
     */
    public void finishExecution(AutoUpdateExecution execution, AutoUpdateExecution.STATE state, DateTime transporterStarted,
            @N String failureReason, int transporterUpdatedCount, int transporterTotal) throws Exception {
        gr.write(() -> {
            AutoUpdateExecution current = gr.reattach(execution);
            if (current == null) {
                return;
            }
            current.setState(state)
                    .setUpdateTransporterStarted(transporterStarted)
                    .setFinished(DatetimeUtils.getCurrentDatetime())
                    .setFailureReason(failureReason)
                    .setTransporterUpdatedCount(transporterUpdatedCount)
                    .setTransporterTotal(transporterTotal);
            gr.save(current);
        });
    }
}
