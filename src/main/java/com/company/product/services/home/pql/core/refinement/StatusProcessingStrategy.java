/*
 * Requires every button to have a status expression and checks that expression against the
 * context. validate rejects a button whose status is null. collect adds nothing, so match depends
 * only on whatever other strategies have already put into the map. Objects that are not buttons
 * pass.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class StatusProcessingStrategy implements ProcessingStrategy {

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			ProductQualifiedLeadButtonResponse btn = (ProductQualifiedLeadButtonResponse) obj;
			boolean result = true;
			String reason = "";
			// A null status is the only failure that validate reports.
			if (btn.getBtnStatus() == null) {
				reason = Lang.get("services.product.qualified.lead.field.required", "button.btnStatus");
				result = false;
			}
			return new ImmutablePair(result, reason);
		}
		return new ImmutablePair(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		// nothing to collect
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			// The status expression is evaluated against the whole context map, not a single
			// collected value. On a false result, a fixed message with no arguments is returned.
			Boolean result = AbstractPqlExpression.check(button.getBtnStatus(), context);
			String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.button.status.not.active");
			return new ImmutablePair(result, reason);
		}
		return new ImmutablePair(Boolean.TRUE, "");
	}

}
