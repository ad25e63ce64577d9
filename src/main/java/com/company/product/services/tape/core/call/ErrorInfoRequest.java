/*
 * Carries the details of one failed tape action in final fields that a constructor sets once and
 * getters read back; there are no setters. The short constructor is for failures with no cartridge
 * move and leaves both containers null. The long constructor also takes the from and to
 * containers.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A failure of a tape operation to be turned into an alarm, an alert and a reason text: the
 * failure, what was being done, and on which job, device, transporter, containers and cartridge.
 */
public class ErrorInfoRequest {

	/**
	 * What was being done when the failure happened.
	 */
	public enum ACTION {
		CREATE,
		EDIT,
		REMOVE,
		ATTACH,
		DETACH,
		REFRESH,
		READ,
		WRITE,
		SCAN,
		SCAN_BARCODE,
		ERASE,
		MOVE,
		INITIALIZE,
		EJECT,
		ClEAN
	}

	/**
	 * No constructor checks its arguments, so any field may be null and readers must allow for it.
	 */
	private final Throwable throwable;

	private final Job job;

	private final TapeDevice tapeDevice;

	private final TransporterHost transporter;

	private final TapeLibraryCartridgeContainer fromContainer;

	private final TapeLibraryCartridgeContainer toContainer;

	private final TapeCartridge tapeCartridge;

	private final ACTION action;

	/**
	 * Delegates to the full constructor with null containers, so getFromContainer and
	 * getToContainer return null for requests built this way.
	 */
	public ErrorInfoRequest(Throwable throwable, Job job, TapeDevice tapeDevice, TransporterHost transporter,
			TapeCartridge tapeCartridge, ACTION action) {
		this(throwable, job, tapeDevice, transporter, null, null, tapeCartridge, action);
	}

	public ErrorInfoRequest(Throwable throwable, Job job, TapeDevice tapeDevice, TransporterHost transporter,
			TapeLibraryCartridgeContainer fromContainer, TapeLibraryCartridgeContainer toContainer,
			TapeCartridge tapeCartridge, ACTION action) {
		// References are stored as passed, and because every field is final the request cannot be
		// changed once built.
		this.throwable = throwable;
		this.job = job;
		this.tapeDevice = tapeDevice;
		this.transporter = transporter;
		this.fromContainer = fromContainer;
		this.toContainer = toContainer;
		this.tapeCartridge = tapeCartridge;
		this.action = action;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public Job getJob() {
		return job;
	}

	public TapeDevice getTapeDevice() {
		return tapeDevice;
	}

	public TransporterHost getTransporter() {
		return transporter;
	}

	public TapeLibraryCartridgeContainer getFromContainer() {
		return fromContainer;
	}

	public TapeLibraryCartridgeContainer getToContainer() {
		return toContainer;
	}

	public TapeCartridge getTapeCartridge() {
		return tapeCartridge;
	}

	public ACTION getAction() {
		return action;
	}

	@Override
	public String toString() {
		// Leaves out job and transporter, listing only the action, failure, device, cartridge and
		// the two containers.
		return "ErrorInfoRequest{action=" + action + ", throwable=" + throwable + ", tapeDevice=" + tapeDevice
				+ ", tapeCartridge=" + tapeCartridge + ", fromContainer=" + fromContainer + ", toContainer=" + toContainer + '}';
	}
}
