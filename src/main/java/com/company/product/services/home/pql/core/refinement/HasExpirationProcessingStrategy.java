/*
 * Refinement strategy checking whether the license has an expiration against a button's
 * has-expiration expression. collect copies the flag from the licensing service into the shared
 * context once, and match reads it back as a Boolean and compares it through checkValue, so
 * collect must run first on the same context.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HasExpirationProcessingStrategy implements ProcessingStrategy {

	@Autowired
	private LicensingService licensingService;

	private static final String HAS_EXPIRATION = "hasexpiration";

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		return new ImmutablePair<>(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		if (!context.containsKey(HAS_EXPIRATION)) {
			LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
			context.put(HAS_EXPIRATION, licenseInfo.isHasExpiration());
		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		// Cast to Boolean rather than unboxed, so a missing key reaches checkValue as null instead
		// of throwing here.
		Boolean hasExpiration = (Boolean) context.get(HAS_EXPIRATION);
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			final Boolean result = AbstractPqlExpression.checkValue(button.getHasExpiration(), hasExpiration);
			// On a mismatch the button's expected flag is passed to the message.
			final String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.button.has.expiration.not.match",
							button.getHasExpiration());
			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}
}
