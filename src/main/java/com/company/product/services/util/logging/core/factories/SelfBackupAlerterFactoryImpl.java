package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterSelfBackup", which yields an alerter created under the name "SelfBackup".
 */
@Component("AlerterSelfBackup")
public class SelfBackupAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("SelfBackup");
	}

}
