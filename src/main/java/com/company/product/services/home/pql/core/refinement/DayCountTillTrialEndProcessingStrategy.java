/*
 * Refinement strategy comparing the days left until the license expires with a button's
 * days-till-trial-end expression. collect computes the count once per context from the licensing
 * service's expiry value, and match reads it back as a long, so collect must run first on that
 * context.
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
public class DayCountTillTrialEndProcessingStrategy implements ProcessingStrategy {

	@Autowired
	private LicensingService licensingService;

	private static final String DAY_COUNT_TILL_TRIAL_END = "daystilltrialend";
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		return new ImmutablePair<>(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		if (!context.containsKey(DAY_COUNT_TILL_TRIAL_END)) {
			LicenseInfoResponse targetLicenseInfo = licensingService.getLicenseInfo();
			// The expiry value is treated as milliseconds and rounded up to whole days: 12 hours
			// left counts as 1 day, exactly 0 stays 0, and minus 12 hours gives ceil(-0.5), which
			// the cast turns into 0.
			long expiresInDays = (long) Math.ceil(targetLicenseInfo.getExpiresIn() * 1.0 / ONE_DAY);
			context.put(DAY_COUNT_TILL_TRIAL_END, expiresInDays);
		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		long dayCount = (long) context.get(DAY_COUNT_TILL_TRIAL_END);

		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			final Boolean result = AbstractPqlExpression.checkValue(button.getDaysTillTrialEnd(), dayCount);

			// On a mismatch the button's expected value is passed to the message.
			final String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.days.till.trial.end.not.match",
							button.getDaysTillTrialEnd());

			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}
}
