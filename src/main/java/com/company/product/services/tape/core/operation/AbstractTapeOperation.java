package com.company.product.services.tape.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * Base of the operations on tape devices and cartridges: the services they work through and the
 * rules they share for stop requests and cartridge failures.
 */
public abstract class AbstractTapeOperation {

	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerter;

	@Autowired
	protected TapeService tapeService;

	@Autowired
	@Lazy
	protected TapeCartridgeService tapeCartridgeService;

	@Autowired
	@Lazy
	protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;

	@Autowired
	protected LockService lockService;

	@Autowired
	protected OperationService operationService;

	/**
	 * Ends the operation when a stop was requested for it.
	 */
	protected void checkStoppedActivity(Operation operation) throws StoppedTapeOperationException {
		if (operation != null && operation.isStopped()) {
			throw new StoppedTapeOperationException();
		}
	}

	/**
	 * The health a cartridge is left in after the failure: ERROR when the medium itself failed or
	 * the alarm is about the cartridge, WARNING for any other failure (device busy, transporter
	 * unreachable...).
	 */
	protected TapeCartridge.TAPE_CARTRIDGE_STATE_INFO getGeneralState(Throwable t, BasicEvent alarm) {
		Throwable root = Utils.getRootCause(t);
		TapeException tapeException = t instanceof TapeException ? (TapeException) t
				: root instanceof TapeException ? (TapeException) root : null;
		if (tapeException != null && tapeException.getReason() != null) {
			switch (tapeException.getReason()) {
				case TAPE_MEDIUM_ERROR:
				case NO_DATA_DETECTED:
				case TAPE_BAD_REPO_ID:
				case TAPE_REPO_INCONSISTENCY:
				case UNSUPPORTED_BLOCKSIZE:
					return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR;
				default:
					break;
			}
		}
		if (alarm instanceof EventError228) {
			return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR;
		}
		return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING;
	}

	/**
	 * Whether the failure is the cartridge being write protected.
	 */
	protected boolean isFailedByWriteProtected(Throwable t) {
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (cause instanceof TapeException
					&& TapeConstants.REASON.CARTRIDGE_PROTECTED == ((TapeException) cause).getReason()) {
				return true;
			}
			if (cause.getCause() == cause) {
				break;
			}
		}
		return false;
	}
}
