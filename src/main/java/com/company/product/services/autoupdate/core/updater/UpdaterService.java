/*
 * Contract for the OS-specific updater beans; the four keys name the entries of the properties
 * file that upgrade writes for the updater.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;

import java.io.File;

public interface UpdaterService {

	static final String CONFIG_OS_TYPE_KEY = "os.type";
	static final String CONFIG_SVC_PATH_KEY = "svc.path";
	static final String CONFIG_EC2_FLAG_KEY = "ec2.flag";
	static final String CONFIG_SVC_PORT_KEY = "svc.port";

	void upgrade(final File updaterFile) throws AutoUpdateServiceException, InterruptedException;
	void cleanup();
	void dumpLog();
}
