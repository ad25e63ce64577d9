/*
 * Entry point for starting a reboot and reading its state. doReboot either runs RebootOperation on
 * the caller's thread or, for async requests, queues it on the task executor and reports the
 * outcome through the request's success or failure callbacks. getRebootState passes through the
 * operation's state snapshot.
 */
package com.company.product.services.reboot.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reboot.core.call.StartRebootRequest;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.reboot.core.operation.RebootOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RebootService {
    @Autowired
    private RebootOperation rebootOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Qualifier("AlerterMain")
    @Autowired
    private Alerter alerter;

    public void doReboot(final StartRebootRequest request) throws RebootServiceException {
        try
        {
            if (request.isAsync()) {
                // In async mode an exception from the operation goes to request.failure and never
                // reaches the outer catch. Only a failure to queue the task becomes a
                // RebootServiceException here.
                enqueue("reboot.start.task", factory -> {
                    try {
                        rebootOperation.run();
                        request.success();
                    } catch (Throwable cause) {
                        request.failure(cause);
                    }
                });
            } else {
                rebootOperation.run();
            }
        } catch (Throwable cause) {
            throw new RebootServiceException(cause);
        }
    }

    public RebootStateHolder getRebootState() {
        return rebootOperation.getRebootState();
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task name is a localized string looked up by key, and the task runs under a fresh
        // BasicAccountInfo.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
