package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterMtDataCollect", which yields an alerter created under the name "MtDataCollect".
 */
@Component("AlerterMtDataCollect")
public class MtDataCollectAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("MtDataCollect");
	}

}
