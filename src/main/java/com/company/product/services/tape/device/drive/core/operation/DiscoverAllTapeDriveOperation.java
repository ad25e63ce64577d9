/*
 * Refreshes each attached standalone drive in turn through the single-drive discover operation;
 * drives not marked attached are skipped, and a failing drive is counted and logged without
 * stopping the loop.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Discovers every attached standalone drive, one after the other. A drive that fails is logged
 * and the others are still discovered.
 */
@Component
public class DiscoverAllTapeDriveOperation extends AbstractTapeDriveOperation {

	@Autowired
	private DiscoverTapeDriveOperation discoverTapeDriveOperation;

	public void run(DiscoverAllTapeDriveRequest request) {
		List<TapeDrive> drives = gr.getAll(TapeDrive.class);
		alerter.l7info("services.tape.drive.discover.all.starts", drives.size());
		int failed = 0;
		for (TapeDrive drive : drives) {
			if (!Boolean.TRUE.equals(drive.getStateInfo().getAttached())) {
				continue;
			}
			DiscoverTapeDriveRequest discoverRequest = new DiscoverTapeDriveRequest().setTapeDrive(drive);
			request.copyTo(discoverRequest);
			// Set after copyTo so these values win: the synchronous run keeps drives one at a
			// time, and a busy drive is skipped with a log instead of throwing, so it is not
			// counted as failed.
			discoverRequest.setAsync(false).setSkipOnLockFail(true);
			try {
				discoverTapeDriveOperation.run(discoverRequest);
			} catch (Throwable t) {
				failed++;
				alerter.l7warn(Options.prefixedBy(drive), "services.tape.drive.discover.failed", Utils.getDescription(t));
			}
		}
		// The total counts every drive, skipped ones included: 5 drives with 2 detached and 1
		// failing logs 5 and 1.
		alerter.l7info("services.tape.drive.discover.all.finished", drives.size(), failed);
	}
}
