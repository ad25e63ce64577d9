/*
 * Loads every TapeLibrary and skips those whose attached flag is not TRUE; null counts as not
 * attached. It runs the single-library discovery synchronously on each one with skip-on-lock-fail
 * set, so a busy library is not waited for. The start and finish messages report the count of all
 * libraries, including skipped ones, and the number whose discovery threw.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Discovers every attached tape library, one after the other, the way the request asks (AUTO when
 * it does not say). A library that fails is logged and the others are still discovered.
 */
@Component("DiscoverAllTapeLibraryOperation")
public class DiscoverAllTapeLibraryOperation extends AbstractTapeLibraryOperation {

	@Autowired
	private DiscoverTapeLibraryOperation discoverTapeLibraryOperation;

	public void run(DiscoverAllTapeLibraryRequest request) {
		List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);
		alerter.l7info("services.tape.library.discover.all.starts", libraries.size());
		int failed = 0;
		for (TapeLibrary library : libraries) {
			if (!Boolean.TRUE.equals(library.getStateInfo().getAttached())) {
				continue;
			}
			DiscoverTapeLibraryRequest discoverRequest = new DiscoverTapeLibraryRequest()
					.setTapeLibrary(library)
					.setType(request.getType() == null ? DiscoverTapeLibraryRequest.TYPE.AUTO : request.getType());
			// Async and skip-on-lock-fail are set after copyTo, so they override whatever the copy
			// carried over from the outer request.
			request.copyTo(discoverRequest);
			discoverRequest.setAsync(false).setSkipOnLockFail(true);
			try {
				discoverTapeLibraryOperation.run(discoverRequest);
			} catch (Throwable t) {
				// Catching here keeps one failing library from stopping the loop.
				failed++;
				alerter.l7warn(Options.prefixedBy(library), "services.tape.library.discovery.failed", Utils.getDescription(t));
			}
		}
		alerter.l7info("services.tape.library.discover.all.finished", libraries.size(), failed);
	}
}
