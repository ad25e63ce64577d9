/*
 * Refinement strategy comparing how many whole days have passed since installation with a button's
 * days-since-installation expression. collect computes the day count once per context from the
 * configured installation date, and match reads it back as a long, so collect must precede match
 * on that context.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.configuration.ConfigurationInfoService;

import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DayCountSinceInstallationProcessingStrategy implements ProcessingStrategy {

	@Autowired
	private ConfigurationInfoService configurationInfoService;

	private static final String DAY_COUNT_SINCE_INSTALLATION = "dayssinceinstallation";
	/**
	 * 86,400,000 milliseconds; the product fits in int before widening to long.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		return new ImmutablePair<>(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		if (!context.containsKey(DAY_COUNT_SINCE_INSTALLATION)) {
			DateTime installedDate = configurationInfoService.getInstallationDate();
			DateTime now = DateTime.now();
			// Integer division truncates toward zero: 36 hours elapsed gives 129,600,000 /
			// 86,400,000 = 1 day, while a future installation date gives zero or a negative count.
			long days = (now.getMillis() - installedDate.getMillis()) / ONE_DAY;
			context.put(DAY_COUNT_SINCE_INSTALLATION, days);
		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		// A missing key fails the unboxing cast with NullPointerException rather than failing the
		// match.
		long dayCount = (long) context.get(DAY_COUNT_SINCE_INSTALLATION);

		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			final Boolean result = AbstractPqlExpression.checkValue(button.getDaysSinceInstallation(), dayCount);

			// On a mismatch the button's expected value, not the measured count, is passed to the
			// message.
			final String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.days.since.installation.not.match",
							button.getDaysSinceInstallation());

			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}
}
