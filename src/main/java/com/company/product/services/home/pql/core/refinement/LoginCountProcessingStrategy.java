/*
 * Puts the logged-in user's login count into the shared context and checks a button's login-count
 * condition against it. validate accepts any object. match must run after collect on the same map,
 * because it unboxes the stored Integer.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoginCountProcessingStrategy implements ProcessingStrategy {

	@Autowired
	private AuthenticationService authenticationService;

	private static final String LOGIN_COUNT = "logincount";

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		return new ImmutablePair(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		// The count is collected only once per context map.
		if (context.containsKey(LOGIN_COUNT)) {
			return;
		}
		User user = authenticationService.getLoggedUser();
		// When no user is logged in, 0 is stored, so match compares the condition against zero
		// instead of failing.
		context.put(LOGIN_COUNT, user == null ? 0 : user.getLoggedInCount().intValue());
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		int loginCount = ((Integer) context.get(LOGIN_COUNT)).intValue();
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			// checkValue compares the button's login-count expression with the collected count,
			// and on a mismatch the reason quotes that expression.
			Boolean result = AbstractPqlExpression.checkValue(button.getLoginCount(), loginCount);
			String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.login.count.not.match",
					button.getLoginCount());
			return new ImmutablePair(result, reason);
		}
		return new ImmutablePair(Boolean.TRUE, "");
	}

}
