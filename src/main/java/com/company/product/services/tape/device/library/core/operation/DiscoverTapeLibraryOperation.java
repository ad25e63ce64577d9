/*
 * Refreshes a tape library as a Spring component, fully under an exclusive lock or partially under
 * a shared one. Automatic refreshes give way when a job run or cartridge scan holds the library.
 * Otherwise the library must be attached unless the request ignores that. The operation is then
 * registered, the library marked updating and discovery run with progress. Success clears the
 * library's alarms and sets it OK. Failure marks it inaccessible, raises an alarm and throws,
 * except that lock or registration refusals return quietly.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError218;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError231;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateFailedAlarm;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdatedEvent;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDetachedException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDuplicateException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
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

@Component(value = "DiscoverTapeLibraryOperation")
public class DiscoverTapeLibraryOperation extends AbstractTapeLibraryOperation
{
	public void run(DiscoverTapeLibraryRequest request)
		throws TapeLibraryServiceException, TapeCartridgeServiceException
	{
    	// library is set before the try, so the catch and finally blocks can use it even when
    	// locking fails.
    	TapeLibrary library = gr.reattach(request.getTapeLibrary());
        LockContainer finalLocks = null;
        Operation operation      = null;

    	try
    	{
    		final DateTime startDate = DatetimeUtils.getCurrentDatetime();
    		alerter.l7info(
    			Options.prefixedBy(library),
    			"services.tape.library.discovery.starts",
    			new Object[]{
    				request.getType(),
    				request.getInitiator(),
    				StringUtils.toString(library)});

    		// A full refresh on a library that cannot take one is downgraded to partial and
    		// logged. The downgraded value then decides the lock kind and is passed to
    		// discoverTapeLibrary.
    		boolean isFullDiscover = (DiscoverTapeLibraryRequest.TYPE.FULL == request.getType());
    		if (isFullDiscover)
    		{
    			if (!tapeLibraryOperationService.canDoFullRefresh(library))
    			{
    				alerter.l7info(
    					Options.prefixedBy(library),
    					"services.tape.library.discovery.change.refresh.type");
    				isFullDiscover = false;
    			}
    		}

    		// A refresh run for a job locks with that job's reason; any other refresh uses
    		// REFRESH_TAPE_DEVICE.
    		final LockingConstants.LOCK_REASON lockReason =
    			request.getJob() != null ?
    				tapeService.getLockReason(request.getJob()) :
    			LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE;

    		// A full refresh asserts its exclusive lock at once. A partial refresh asserts its
    		// shared lock only after the skip test, so an automatic partial refresh can give up
    		// quietly instead of failing.
    		if (isFullDiscover)
    		{
    			finalLocks =
    				tapeLibraryOperationService.lockExclusive(
    					library,
    					tapeLibraryOperationService.toLockOwner(
    						Lang.get("services.tape.library.discovery.lock.owner")),
    					lockReason);
    			LockUtils.assertLocked(finalLocks);
    		}
    		else
    		{
    			finalLocks =
    				tapeLibraryOperationService.lockShared(
    					library,
    					tapeLibraryOperationService.toLockOwner(
    						Lang.get("services.tape.library.discovery.lock.owner")),
    					lockReason);
    		}

    		// Automatic refreshes are skipped while a job run or a cartridge scan holds the library
    		if (!request.isUserInitiator() && !finalLocks.areAllGranted())
			{
    			String reason;
				// The job-run test comes first, so when both a job run and a scan hold the
				// library, the job reason is logged. Either case returns with no alarm, state
				// change or error, and the finally block still releases the locks.
				if (LockUtils.isLockedByJobRun(lockService.getLockedStatus(library)))
    			{
        			reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(library))?
        				Lang.get("services.tape.reason.job.running") :
        				Lang.get("services.tape.reason.cartridge.scanning");
        			alerter.info(
        				Lang.get("services.tape.library.discovery.skipped", reason));
        			return;

    			}
				// Reached only when the job-run test above was false, so the reason chosen here is
				// the scanning text.
				if (TapeCartridgeService.isLockedByTapeScanning(lockService.getLockedStatus(library))) {
					reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(library))
							? Lang.get("services.tape.reason.job.running")
							: Lang.get("services.tape.reason.cartridge.scanning");
					alerter.info(Lang.get("services.tape.library.discovery.skipped", reason));
					return;
				}
					
			}

        	// Any ungranted lock for a user-initiated refresh reaches this assertion. So does one
        	// held by neither a job run nor a scan. If the assertion fails with a
        	// LockServiceException, the catch returns quietly.
        	LockUtils.assertLocked(finalLocks);

    		library = gr.reattach(library);


	    	// Checked under the lock. A detached library fails unless the request ignores
	    	// detachment, and that failure takes the alarm path below.
	    	if (!request.isIgnoreDetached() && !library.getStateInfo().getAttached())
	    	{
	    		throw new TapeLibraryDetachedException(
	    			Lang.get("services.tape.library.is.detached"));
	    	}

	        ProgressListener pl = getProgressListener(
	        	request.isSilent() ? null : new TapeLibraryUpdateStartedEvent(library),
	            library,
	            PlatformEventConstants.TYPE.EVENT);

	        pl.report(0);

	        operation = new Operation(
	        	Lang.get("services.tape.library.discover.operation", library.getName()),
	        	pl);

	        // A DuplicateOperationException here makes the catch return quietly, because another
	        // operation is already registered for the library.
	        operationService.registerUnique(InventoryTypeService.toVid(library), operation);

	        if (tapeLibraryService.isDuplicated(library))
	        {
	            throw new TapeLibraryDuplicateException(
	                Lang.get("services.tape.library.duplication"));
	        }

	        tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);

	        library = gr.reattach(library);

	        // Progress is 0 after locking and 10 after setup. Discovery reports within 10 to 90,
	        // then 100.
	        pl.report(10);

        	discoverTapeLibrary(library, isFullDiscover, pl.withSpan(10, 90));

        	alerter.clearAlarmsByLRParam(library.getId(), ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid());

	        pl.report(100);

	        // setState returns the library object that the event below reports.
	        library = tapeLibraryService.setState(library, Stateful.STATE.OK);

	        tapeCartridgeService.checkUnscannedCartridges();

            // A silent request raises the event as transient.
            alerter.eventInfo(
            	EventConstants.SOURCE.TAPE,
            	new TapeLibraryUpdatedEvent(library, operation.getDurationSeconds())
            		.setTransient(request.isSilent()));

    		alerter.l7info(
    			Options.prefixedBy(library),
    			"services.tape.library.discovery.finished",
    			new Object[]{
    				(Seconds.secondsBetween(
    					startDate,
    					DatetimeUtils.getCurrentDatetime())).getSeconds(),
    				StringUtils.toString(library)});
    	}
        catch (Throwable t)
        {
			// A cleaning exception reports its own message; any other failure uses the general
			// description.
			final String reason =
				(t instanceof TapeDriveRequireCleaningException) ?
					t.getMessage() : Utils.getDescription(t);
        	alerter.l7error(
        		Options.prefixedBy(library),
        		"services.tape.library.discovery.failed",
        		new Object[]{reason});
            alerter.error(t);


			final boolean cannotRegister =
				(t instanceof DuplicateOperationException);
            final boolean cannotLock =
            	(finalLocks == null || finalLocks.notGranted()) &&
            	(t instanceof LockServiceException);

            // A refused lock or registration returns without touching state or alarms. There is no
            // request flag that turns this into an error.
            if (cannotRegister || cannotLock)
            {
            	return;
            }

        	// Every other failure marks the library inaccessible, including a detached or
        	// duplicate library.
        	tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);

			// Testing the root cause finds a TapeLibraryMoveCartridgeException even when other
			// exceptions wrap it.
			Throwable rootException = Utils.getRootCause(t);

			if (rootException instanceof TapeLibraryMoveCartridgeException) {
				final TapeLibraryMoveCartridgeException moveException = (TapeLibraryMoveCartridgeException) rootException;
				// A move exception carrying one of these alarm classes raises that alarm
				// unchanged. Any other gets a generic update-failed alarm with the exception
				// message, transient for silent requests. Either way the message is rethrown in a
				// TapeLibraryServiceException.
				if (moveException.getAlarm() instanceof EventError178
						|| moveException.getAlarm() instanceof EventError179
						|| moveException.getAlarm() instanceof EventError184
						|| moveException.getAlarm() instanceof EventError216
						|| moveException.getAlarm() instanceof EventError217
						|| moveException.getAlarm() instanceof EventError218
						|| moveException.getAlarm() instanceof EventError228
						|| moveException.getAlarm() instanceof EventError211) {
					alerter.alarmError(EventConstants.SOURCE.TAPE, moveException.getAlarm());
				} else {
					alerter.alarmError(EventConstants.SOURCE.TAPE, new TapeLibraryUpdateFailedAlarm(library, moveException.getMessage())
						.setTransient(request.isSilent()));
				}
				throw new TapeLibraryServiceException(moveException.getMessage());
			} else {

				// Other failures are mapped through getErrorInfo with the request's job and the
				// REFRESH action.
				final ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, null,null,null,ErrorInfoRequest.ACTION.REFRESH);

				// This list adds EventError257 and EventError231 to the move list. A matching
				// alarm is raised unchanged; any other is replaced by a generic update-failed
				// alarm built from the alert text.
				if (response.getAlarm() instanceof EventError178 || response.getAlarm() instanceof EventError179
						|| response.getAlarm() instanceof EventError184
						|| response.getAlarm() instanceof EventError216
						|| response.getAlarm() instanceof EventError217
						|| response.getAlarm() instanceof EventError218
						|| response.getAlarm() instanceof EventError228
						|| response.getAlarm() instanceof EventError257
						|| response.getAlarm() instanceof EventError231
						|| response.getAlarm() instanceof EventError211) {
					alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());

				} else {
					alerter.alarmError(EventConstants.SOURCE.TAPE,
							new TapeLibraryUpdateFailedAlarm(library, response.getAlert()).setTransient(request.isSilent()));
				}

				// The thrown message is the alert text, whichever alarm was raised.
				throw new TapeLibraryServiceException(response.getAlert());
			}
        }
    	finally
    	{
    		// Each step has its own try, so a failed resolve or unregister still lets the lock go.
    		try
    		{
    			// Runs on every exit, including the quiet skip and refusal returns.
    			tapeCartridgeService.resolveNonDeviceRef();
    		}
    		catch (Throwable t)
    		{
	            alerter.error(t);
    		}

    		try
    		{
                // operation is still null when the run ended before registration, and it is passed
                // to unregister as it is.
                operationService.unregister(operation);
    		}
    		catch (Throwable t)
    		{
	            alerter.error(t);
    		}

    		try
    		{
                // finalLocks stays null when the run failed before locking returned. Otherwise the
                // locks are released here, also after a skipped refresh.
                lockService.unlock(finalLocks);
    		}
    		catch (Throwable t)
    		{
	           alerter.error(t);
    		}
    	}
    }
}
