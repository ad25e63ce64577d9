/*
 * Provides the alerter bean registered as AlerterTransporterLoad, which createAlerter builds under
 * the name TransporterLoad.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterTransporterLoad")
public class TransporterLoadAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("TransporterLoad");
	}

}
