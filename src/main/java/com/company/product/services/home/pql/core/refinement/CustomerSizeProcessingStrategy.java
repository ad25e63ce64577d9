/*
 * Refinement strategy that sums the virtual machines on every known host and checks a button's
 * customer-size expression against that total. collect fills the shared context once, after the
 * parent's collect has run, and match reads the stored count back, so collect must run on the same
 * context first.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class CustomerSizeProcessingStrategy extends AbstractHypervisorProcessingStrategy {

	private static final String CUSTOMER_SIZE = "customersize";

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		return new ImmutablePair<>(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		// The parent runs first; collectCustomerSizeInfo then reads the "hypervisorinfo" entry
		// from the same map.
		super.collect(context);
		if (!context.containsKey(CUSTOMER_SIZE)) {
			int customerSize = collectCustomerSizeInfo(context);
			context.put(CUSTOMER_SIZE, customerSize);
		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		int customerSize = (int) context.get(CUSTOMER_SIZE);

		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			final ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			final Boolean result = AbstractPqlExpression.checkValue(button.getCustomerSize(), customerSize);
			final String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.customer.size.not.match", button.getCustomerSize());
			return new ImmutablePair<>(result, reason);
		} else {
			return new ImmutablePair<>(Boolean.TRUE, "");
		}
	}

	private int collectCustomerSizeInfo(Map<String, Object> context) {
		final Map<CommonConstants.HvType, List<HostInfo>> hostInfo = (Map<CommonConstants.HvType, List<HostInfo>>) context
				.get("hypervisorinfo");
		// Example: one type with hosts of 3 and 5 VMs plus another with a host of 2 gives 10; an
		// empty map gives 0.
		int customerSize = 0;
		for (CommonConstants.HvType hvType : hostInfo.keySet()) {
			for (HostInfo host : hostInfo.get(hvType)) {
				customerSize += host.getVmCount();
			}
		}
		return customerSize;
	}
}
