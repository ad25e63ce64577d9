/*
 * Attaches a tape library as a Spring component under an exclusive lock. Depending on the
 * library's change status it adds the library, applies pending edits or attaches it again,
 * reporting progress and raising events. A failure is logged and turned into an alarm or alert
 * chosen by the request's preferred error target. It is then rethrown as a
 * TapeLibraryServiceException, unless it is a lock or registration refusal the request says to
 * skip. The finally block releases the physical library, operation, locks and queue entry
 * according to the ownership test stated there.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.TapeLibraryAttachedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDuplicateException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component(value = "AttachTapeLibraryOperation")
public class AttachTapeLibraryOperation extends AbstractTapeLibraryOperation
{
	 /**
	  * Takes the exclusive library lock and then creates, edits or attaches according to the
	  * change status. The finally block always unregisters and unlocks. It detaches the physical
	  * library and dequeues only when this attach holds the library, also after the early return
	  * for an attached, unchanged library.
	  */
	 public void run(AttachTapeLibraryRequest request) throws TapeLibraryServiceException
	 {
		LockContainer finalLocks = null;
		Operation operation      = null;
    	// library is set before the try, so the catch and finally blocks can read it even when
    	// locking fails.
    	TapeLibrary library      = gr.reattach(request.getTapeLibrary());
    	// action records which kind of work was attempted and is passed to getErrorInfo on
    	// failure. It stays ATTACH until the switch below picks CREATE or EDIT.
    	ErrorInfoRequest.ACTION action  = ErrorInfoRequest.ACTION.ATTACH;

    	try
    	{
    		final DateTime startDate =  DatetimeUtils.getCurrentDatetime();

    		alerter.l7info(
    			Options.prefixedBy(library),
    			"services.tape.library.attach.starts",
    			new Object[] {
    				request.getInitiator(),
    				request.isSilent(),
        		 	library.getStateInfo().getChangeStatus(),
    				StringUtils.toString(library)});

            // If the lock is refused, the catch treats a LockServiceException with no granted
            // locks as a busy library.
            finalLocks = tapeLibraryOperationService.lockExclusive(
            	library,
            	tapeLibraryOperationService.toLockOwner(
            		Lang.get("services.tape.library.attach.lock.owner")),
            	LockingConstants.LOCK_REASON.ATTACH);

        	LockUtils.assertLocked(finalLocks);

			// Repeated once the lock is held, so the attached test below works on the object
			// obtained under the lock.
			library = gr.reattach(library);

	    	if (
	    		library.getStateInfo().getAttached() &&
	    		!tapeLibraryService.areCriticalChanges(library))
	    	{
	    		tapeLibraryService.setState(library, Stateful.STATE.OK);
	    		return;
	    	}

	        ProgressListener pl = getProgressListener(
	        	request.isSilent() ? null : new TapeLibraryUpdateStartedEvent(library),
	            library,
	            PlatformEventConstants.TYPE.EVENT);

	        pl.report(0);

	        operation = new Operation(
	        	Lang.get("services.tape.library.attach.operation", library.getName()),
	        	pl);

	        // A second operation for the same library fails here with DuplicateOperationException,
	        // which the catch treats as cannotRegister.
	        operationService.registerUnique(InventoryTypeService.toVid(library), operation);

	        // The duplicate test runs after registration, so a duplicate library goes through the
	        // full failure path with its operation registered.
	        if (tapeLibraryService.isDuplicated(library))
	        {
	            throw new TapeLibraryDuplicateException(
	                Lang.get("services.tape.library.duplication"));
	        }

	        tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);

	        library = gr.reattach(library);

	        try
	        {
		    	// An attached library is detached before being added or edited. A failing detach
		    	// is only logged, so the attach still goes ahead.
		    	if (library.getStateInfo().getAttached())
		    	{
		    		alerter.l7info(
		    			Options.prefixedBy(library),
		    			"services.tape.library.detach.before.edit");

		    		detachTapeLibrary(library, null);
		    	}
	        }
	        catch (Throwable t)
	        {
        		alerter.l7info(
        			Options.prefixedBy(library),
        			"services.tape.library.detach.failed2", Utils.getMessage(t));
	        }

	        // Progress is 0 at the start and 10 after setup. The add or attach work reports within
	        // 10 to 90 through withSpan, followed by 95 and 100.
	        pl.report(10);

	        // CREATE_PENDING and RECREATE_PENDING both add the library. CHANGE_PENDING and NONE
	        // both call attachTapeLibrary and differ only in the action used for error reporting.
	        // Any other status fails with FeatureNotSupportedException, which the catch handles
	        // like any other failure.
	        switch (library.getStateInfo().getChangeStatus()) {
	        	case CREATE_PENDING:
	        	case RECREATE_PENDING:
					action = ErrorInfoRequest.ACTION.CREATE;
	        		addTapeLibrary(library, pl.withSpan(10, 90));
	        		break;
		        case CHANGE_PENDING:
					action = ErrorInfoRequest.ACTION.EDIT;
		            attachTapeLibrary(library, pl.withSpan(10, 90), request.isUseDesiredValues());
		            break;
		        case NONE:
					action = ErrorInfoRequest.ACTION.ATTACH;
	 	        	attachTapeLibrary(library, pl.withSpan(10, 90), request.isUseDesiredValues());
		            break;
				default:
		            throw new FeatureNotSupportedException(
		            	"unsupported status " + library.getStateInfo().getChangeStatus());
	        }

	        pl.report(95);

	        // The returned library replaces the local one, so alarm clearing and the attached
	        // event use the updated object.
	        library = tapeLibraryService.updateAfterAttachSuccessfully(library);

	        alerter.clearAlarmsByLRParam(library.getId(), ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid());

	        tapeCartridgeService.checkUnscannedCartridges();

	        pl.report(100);

            // With a silent request the event is still raised, but marked transient.
            alerter.eventInfo(
            	EventConstants.SOURCE.TAPE,
            	new TapeLibraryAttachedEvent(library, operation.getDurationSeconds())
            		.setTransient(request.isSilent()));

    		alerter.l7info(
    			Options.prefixedBy(library),
    			"services.tape.library.attach.finished",
    			new Object[]{
    				Seconds.secondsBetween(
    					startDate,
    					DatetimeUtils.getCurrentDatetime()).getSeconds(),
    				StringUtils.toString(library)});

    	}    	
	        catch (Throwable t)
        {
			// A cleaning exception logs its own message instead of the general description.
			if (t instanceof TapeDriveRequireCleaningException) {
				alerter.l7error(Options.prefixedBy(library), "services.tape.library.attach.failed", t.getMessage());
			} else {
				alerter.l7error(Options.prefixedBy(library), "services.tape.library.attach.failed",
						Utils.getDescription(t));
			}
			alerter.error(t);
			
			final boolean cannotRegister = (t instanceof DuplicateOperationException);
			// A lock failure counts only when no lock was granted and the error is a
			// LockServiceException. A LockServiceException after the lock was granted follows the
			// normal failure path.
			final boolean cannotLock =
            	(finalLocks == null || finalLocks.notGranted()) &&
            	(t instanceof LockServiceException);

			// Removing cartridges is best effort. Its errors are only logged, so the original
			// failure is still handled. An attach refused the lock or the registration removes
			// none: the cartridges belong to the operation that holds the library.
			if ((StateInfo.CHANGE_STATUS.CREATE_PENDING == library.getStateInfo().getChangeStatus() ||
				StateInfo.CHANGE_STATUS.RECREATE_PENDING == library.getStateInfo().getChangeStatus()) &&
				finalLocks != null && finalLocks.granted() && !cannotRegister)
            {
            	try
            	{
                	tapeCartridgeService.removeCartridges(request.getTapeLibrary());
            	}
            	catch (Throwable t2)
            	{
            		alerter.error(t2);
            	}
            }

            // With skipOnLockFail false, a refused lock becomes a busy-device error and skips the
            // state change and alarm below. A refused registration in that case falls through to
            // them.
            if (cannotLock && !request.isSkipOnLockFail())
            {
                throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", library.getName()));
            }
            // With skipOnLockFail true, either refusal ends quietly after the logging above.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail())
            {
            	return;
            }

            // finalLocks is still null when locking threw before returning, and then the library
            // state is left as it was.
            if (finalLocks != null && !(t instanceof DuplicateOperationException))
            {
	        	tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);
            }

            final StateInfo.CHANGE_STATUS changeStatus = library.getStateInfo().getChangeStatus();
            final boolean silent = request.isSilent();
            final AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
			// && binds tighter than ||, so keepSilence is true for a silent request or for a
			// TapeLibraryServiceException marked silent. For example, a non-silent request failing
			// with such a silent exception still keeps silence.
			final boolean keepSilence = silent || t instanceof TapeLibraryServiceException
					&& ((TapeLibraryServiceException) t).isSilent();
				
			
            switch (preferredErrorTarget)
            {
            	// ALARM raises an alarm whatever keepSilence is. For a cleaning exception the
            	// alarm names the drive taken from the exception; otherwise createAlarmAttach gets
            	// the reason text and the silence flag.
            	case ALARM:
            		ErrorInfoResponse response;
            		if (t instanceof TapeDriveRequireCleaningException) {
						final TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
						response = this.getErrorInfo(t, null, library, (TapeLibraryCartridgeContainer) exception.getDrive(),null,null,action);
						alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
					} else {
						response = this.getErrorInfo(t, null, library, null,null,null,action);
						createAlarmAttach(library, response.getReasonText(),keepSilence);
            		}
            		break;
            			
        		// ALERT creates an alert only when silence is not kept, and includes the drive for
        		// a cleaning exception.
        		case ALERT:
            		if (!keepSilence)
            		{
            			if (t instanceof TapeDriveRequireCleaningException) {
							final TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
							response = this.getErrorInfo(t, null, library, (TapeLibraryCartridgeContainer) exception.getDrive(),null,null,action);
							createAlert(library, changeStatus, response.getAlert());
						} else {
							response = this.getErrorInfo(t, null, library, null,null,null,action);
							createAlert(library, changeStatus, response.getAlert());
						}
            		}
        			break;
        	// Any other target throws FeatureNotSupportedException unless silence is kept, and
        	// that exception replaces the wrapped one below.
        	default:
        		if (!keepSilence)
                	{
                		throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
                	}
        		}

                 // Every failure that was not returned or replaced above leaves wrapped in a
                 // TapeLibraryServiceException.
                 throw new TapeLibraryServiceException(t);

        }
    	finally
    	{
    		// Only an attach that holds the lock and is registered (or returned before registering)
    		// releases the library and its queue; a refused one leaves them to the operation using it.
    		final boolean ownsLibrary = finalLocks != null && finalLocks.granted() &&
    			(operation == null || operationService.get(operation.getUuid()) != null);

    		// A failed physical detach is logged as an error and does not stop the steps after it.
    		try
    		{
    			if (ownsLibrary)
    			{
    				doDetachPhysicalTapeLibrary(library, null);
    			}
    		}
    		catch (Throwable t)
    		{
        		alerter.l7error(
        			Options.prefixedBy(library),
        			"services.tape.library.detach.failed",Utils.getDescription(t));
    		}

	    	try
	    	{
	    		tapeCartridgeService.resolveNonDeviceRef();
	    	}
	    	catch (Throwable t)
	    	{
	    		alerter.error(t);
	    	}
            // Unregister and unlock run for every outcome, refused ones included; only detach and
            // dequeue depend on ownership.
            operationService.unregister(operation);
            lockService.unlock(finalLocks);

            if (ownsLibrary)
            {
            	tapeLibraryOperationService.removeQueueOperation(library);
            }

    	}
    }
}
