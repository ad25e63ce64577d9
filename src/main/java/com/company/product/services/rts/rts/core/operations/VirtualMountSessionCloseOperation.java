/*
 * Closes the virtual mount session named by a close request and drops its stored context. A
 * missing context only logs and returns. Without force, a session whose recovery or opening is
 * still in progress is left open. Otherwise the agent session is closed through the session
 * service and the ephemeral entry is reclaimed.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualMountSessionCloseOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    public void closeVirtualMountSession(final CloseRequest request) throws RtsItemRecoveryServiceException {
        try {
            VirtualMountSessionContext context = (VirtualMountSessionContext) ephemeralDataService
                    .get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());

            if (context == null) {
                alerter.l7info("services.rts.error.no.session.state", request.getSessionUuid());
                return;
            }

            // force skips the busy check, so a forced close goes ahead even during a recovery or
            // while the session is still opening.
            if (!request.isForce() && (context.getAgentSessionContext().isRecoveryInProgress()
                    || context.isOpeningInProgress())) {
                alerter.l7info("services.rts.closing.session.skip", context.getAgentSessionContext().getUuid(),
                        context.getUuid());
                return;
            }

            // Closing comes before reclaiming. If the close throws, the context stays stored and a
            // later close request can still find it.
            virtualMountSessionService.closeVirtualMountSession(context.getAgentSessionContext());
            ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }
}
