package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterExportBackup", which yields an alerter created under the name "ExportBackup".
 */
@Component("AlerterExportBackup")
public class ExportBackupAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("ExportBackup");
	}

}
