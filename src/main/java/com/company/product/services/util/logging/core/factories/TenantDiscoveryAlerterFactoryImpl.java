package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterTenantDiscovery", which yields an alerter created under the name "TenantDiscovery".
 */
@Component("AlerterTenantDiscovery")
public class TenantDiscoveryAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("TenantDiscovery");
	}

}
