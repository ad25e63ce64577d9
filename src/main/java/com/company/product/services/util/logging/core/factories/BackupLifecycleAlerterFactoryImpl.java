package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterBackupLifecycle", which yields an alerter created under the name "BackupLifecycle".
 */
@Component("AlerterBackupLifecycle")
public class BackupLifecycleAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("BackupLifecycle");
	}

}
