/*
 * Closes an agent session together with its linked virtual mount session. It has the same two
 * entry paths and the same inline or queued execution as the generic close operation. Unless
 * forced, the close is skipped while recovery is in progress; otherwise, under the context's LOCK,
 * it closes the mount session and then the agent session. The context's resource locks are
 * released in a finally block. Only after a successful close are the mount and agent ephemeral
 * entries reclaimed and an AgentSessionClosedEvent emitted.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.AgentSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentSessionCloseOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private AgentSessionService agentSessionService;

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    @Autowired
    protected LockService lockService;

    /**
     * Uses context, explicitly provided in the {@code closeContextRequest}.
     * This happens if context is preserved in the caller.
     */
    public void run(final CloseContextRequest closeContextRequest) throws RtsItemRecoveryServiceException {
        try {
            // The explicit context must be an AgentSessionContext; any other type raises
            // ClassCastException, which is wrapped like every other failure.
            runCloseRequest((AgentSessionContext) closeContextRequest.getExplicitContext(), closeContextRequest);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Attempts to find session context identifier, returned from 'open session' call.
     * If context was not found, a message is logged and request is ignored.
     */
    public void run(final CloseRequest closeRequest) throws RtsItemRecoveryServiceException {
        try {
            AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", closeRequest.getSessionUuid());
            // A missing context is only logged and the method returns normally.
            if (context == null) {
                alerter.l7info("services.rts.error.no.session.state", closeRequest.getSessionUuid());
                return;
            }

            runCloseRequest(context, closeRequest);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Executes close operation.
     *
     * @param closeRequest close request object.
     */
    private void runCloseRequest(final AgentSessionContext context, final AbstractCloseRequest closeRequest) {
        if (closeRequest.isAsync()) {
            // Falls back to a newly created BasicAccountInfo when the request carries no account.
            BasicAccountInfo authInfo = (closeRequest.getAccountInfo() == null)
                    ? BasicAccountInfo.create() : closeRequest.getAccountInfo();
            taskExecutorService.queue(
            		Lang.get("services.rts.close.task"),
                authInfo,
                (BeanFactory factory) -> {
                    try {
                        doClose(context, closeRequest);
                        // Reported even when doCloseSession returned false after a skip or a
                        // caught failure, since neither case throws.
                        closeRequest.success();
                    } catch (Throwable t) {
                        closeRequest.failure(t);
                    }
                });
            return;
        }

        doClose(context, closeRequest);
    }

    /**
     * Closes item recovery session.
     *
     * @param context context to close.
     * @param closeRequest close context request.
     */
    private void doClose(AgentSessionContext context, AbstractCloseRequest closeRequest) {
        String sessionUuid = context.getUuid();
        // Read before closing, so the mount session's UUID is still at hand for reclaiming
        // afterwards.
        VirtualMountSessionContext virtualMountContext = context.getVirtualMountSessionContext();
        if (doCloseSession( context, closeRequest.isForce()) ) {
        	// The mount entry is reclaimed first, and only when a mount context exists.
        	if(virtualMountContext != null) {
        		ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", virtualMountContext.getUuid());	
        	}
            ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", sessionUuid);
        }
    }

    
	/**
     * Stops operations and closes session.
     *
     * @param context context to close.
     * @param force defines if close operation should be performed forcibly, without waiting operation
     *              to complete.
     */
    private boolean doCloseSession(AgentSessionContext context, boolean force) {
    	
    	// Unlike the generic close, no pending flag is set here; the close is only logged and
    	// skipped, returning false, so both entries stay stored.
    	if (!force && context.isRecoveryInProgress()) {
    		
    		alerter.l7info("services.rts.closing.session.skip",
    				context.getUuid(), 
    				context.getVirtualMountSessionContext() == null ? null : context.getVirtualMountSessionContext().getUuid()
    				);    	            
            return false;
        } 

    	alerter.l7info("services.rts.closing.session",
    			context.getUuid(), 
        		context.getVirtualMountSessionContext() == null ? null : context.getVirtualMountSessionContext().getUuid()
        		);
        
        try {  
            // Under the context lock the mount session is closed before the agent session.
            synchronized (context.getLOCK()) { 
	        	virtualMountSessionService.closeVirtualMountSession(context);	        	
	        	agentSessionService.closeAgentSession(context);
            }          
        } catch (Throwable t) {         	
        	// On failure nothing is reclaimed and no event is sent, but the finally block still
        	// releases the locks.
        	alerter.error(t);        	
        	return false;	
        } finally {
        	// Runs on success and on the failure return alike, so resource locks are released
        	// either way.
        	unlockResources(context);
        } 
            
        alerter.eventInfo(EventConstants.SOURCE.RTS, new AgentSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
        return true;
    }
    
    /**
     * Unlocks locked resources
     * @param context context holding the locks.
     */
    private void unlockResources(AgentSessionContext context) {
    	try {			
			cleanupLocks(context.getLocks());
			// Reached only if cleanupLocks returned normally; any failure is logged and not
			// rethrown, so the close result is unaffected.
			context.setLocks(null);
		} catch (Throwable t) { 
			alerter.error(t);
		} 
    }
    
    
    /**
     * Unlocks specified resource locks.
     *
     * @param locks resource locks.
     */
    private void cleanupLocks(LockContainer... locks) {
        // Null entries are skipped and each remaining lock is unlocked in order; an exception from
        // unlock ends the loop and is handled by unlockResources.
        for (LockContainer lc : locks) {
            if (lc != null) {
                lockService.unlock(lc);
            }
        }
    }

}
