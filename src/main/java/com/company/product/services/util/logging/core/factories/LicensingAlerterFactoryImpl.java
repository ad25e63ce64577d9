package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterLicensing", which yields an alerter created under the name "Licensing".
 */
@Component("AlerterLicensing")
public class LicensingAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Licensing");
	}

}
