/*
 * Ends the MS AD part of an agent session. run resolves the session by uuid and, only when it
 * exists and has host info, stops any running script before unmounting. Failures, including a null
 * request, reach the caller as RtsItemRecoveryServiceException.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.MsAdRecoveryServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stops the running script of the session and unmounts the AD.
 */
@Component
public class MsAdUnmountOperation extends AbstractMsAdOperation {

    @Autowired
    private MsAdRecoveryService msAdRecoveryService;

    public void run(CloseRequest request) throws RtsItemRecoveryServiceException {
        try {
            String uuid = request.getSessionUuid();
            AgentSessionContext context = (AgentSessionContext) getSessionContext(uuid);

            // A missing session or one without host info is skipped silently, with no error.
            if (context != null && context.getHostInfo() != null) {
                // Stopping comes first so the script is no longer running when the AD is
                // unmounted.
                stopRunningScript(context);
                unmountAd(context);
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    private void stopRunningScript(AgentSessionContext context) throws FileRecoveryServiceException {
        // The stop signal is sent only while the context reports a running script.
        if (context.isRunningScript()) {
            msAdRecoveryService.sendStopSignal(context);
        }
    }

    private void unmountAd (AgentSessionContext context) throws MsAdRecoveryServiceException {
        msAdRecoveryService.unmountAD(context);
    }
}
