package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterUsersRoles", which yields an alerter created under the name "UsersRoles".
 */
@Component("AlerterUsersRoles")
public class UsersRolesAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("UsersRoles");
	}

}
