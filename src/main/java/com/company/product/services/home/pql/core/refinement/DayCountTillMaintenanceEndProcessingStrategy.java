/*
 * Refinement strategy comparing the days remaining until maintenance ends with a button's
 * expression. collect derives the count once per context from the licensing service's
 * maintenance-end value, and match reads it back as a long, so collect must run first on that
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
public class DayCountTillMaintenanceEndProcessingStrategy implements ProcessingStrategy {

	@Autowired
	private LicensingService licensingService;

	private static final String DAY_COUNT_TILL_MAINTENANCE_END = "daystillmaintenanceend";
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		return new ImmutablePair<>(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		if (!context.containsKey(DAY_COUNT_TILL_MAINTENANCE_END)) {
			LicenseInfoResponse targetLicenseInfo = licensingService.getLicenseInfo();
			// The value is treated as milliseconds; multiplying by 1.0 forces floating division so
			// ceil rounds partial days up: 1 ms gives 1, 36 hours gives 2, and minus 36 hours
			// gives ceil(-1.5) = -1.
			long maintenanceExpiresInDays = (long) Math.ceil(targetLicenseInfo.getMaintenanceEndsIn() * 1.0 / ONE_DAY);
			context.put(DAY_COUNT_TILL_MAINTENANCE_END, maintenanceExpiresInDays);
		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		// A missing key fails the unboxing cast with NullPointerException rather than failing the
		// match.
		long dayCount = (long) context.get(DAY_COUNT_TILL_MAINTENANCE_END);

		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			final Boolean result = AbstractPqlExpression.checkValue(button.getDaysTillMaintenanceEnd(), dayCount);

			// On a mismatch the button's expected value is passed to the message.
			final String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.days.till.maintenance.end.not.match",
							button.getDaysTillMaintenanceEnd());

			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}
}
