package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterBackup", which yields an alerter created under the name "Backup".
 */
@Component("AlerterBackup")
public class BackupAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Backup");
	}

}
