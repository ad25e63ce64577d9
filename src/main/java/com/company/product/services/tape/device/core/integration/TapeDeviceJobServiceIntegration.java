package com.company.product.services.tape.device.core.integration;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * What a job run asks of a tape device, done the way of the kind of device (library or
 * standalone drive).
 */
public interface TapeDeviceJobServiceIntegration {

	/**
	 * Discovers the device again before the job uses it, under the job's lock reason.
	 */
	void refreshDeviceBeforeJobRun(Job job, TapeDevice device) throws Throwable;

	/**
	 * Reads the free space of the cartridge in the drive and stores it.
	 */
	void updateTapeFreeSpace(Drive drive, TapeCartridge cartridge) throws Throwable;

	/**
	 * Puts the cartridge where it belongs once the job is done with it.
	 */
	void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws Throwable;

	/**
	 * Takes the cartridge out of the drive it was read or written in.
	 */
	void ejectCartridge(Job job, TapeCartridge cartridge) throws Throwable;

	/**
	 * Raises the activity event of a job's read or write of the cartridge.
	 *
	 * @param reason     failure reason (FAILED only), null for the default text
	 * @param lastAlarm  last alarm of the run, its description wins over the reason
	 */
	void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action,
			AbstractTapeJobEvent.TYPE type, String reason, Event lastAlarm, AbstractRequest.INITIATOR initiator,
			BasicAccountInfo initiatorUser);
}
