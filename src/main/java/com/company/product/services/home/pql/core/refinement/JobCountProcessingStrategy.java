/*
 * Collects the total job count into a shared context map and checks a button's job-count condition
 * against it. collect must run before match on the same map, because match reads the stored number
 * and unboxing a missing entry throws NullPointerException. In multi-tenant mode the total is the
 * sum over every enabled local tenant, and each tenant is counted through a run-as closure.
 * validate accepts any object.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobCountProcessingStrategy implements ProcessingStrategy {

	@Autowired
	private JobService jobService;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	private static final String JOB_COUNT = "jobcount";

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		return new ImmutablePair(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {

		// An entry that is already present is left alone, so calling collect again on the same map
		// does no second count.
		if (context.containsKey(JOB_COUNT)) {
			return;
		}

		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {

			// in multi-tenant mode, we want to count the jobs from all enabled tenants

			int jobCount = 0;

			Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
			for (String tid : enabledTenants.keySet()) {
				// Each key is checked again with the static isEnabled before it is counted, so a
				// tenant that fails this check adds nothing.
				if (MultitenancyInfoService.isEnabled(tid)) {
					// runAs(tid) runs execute for that tenant, and the generic result is cast to
					// Integer.
					Integer count = new RunAsClosure() {
						@Override
						public <T> T execute() throws Exception {
							Integer jobCount = jobService.getJobTotal();
							return (T) jobCount;
						}
					}.runAs(tid);
					// For example, tenants holding 3 and 5 jobs give a total of 8.
					jobCount += count;
				}
			}
			// The sum is stored once, after the loop, so a partial total is never written.
			context.put(JOB_COUNT, jobCount);

		} else {

			// in single-tenant mode, just call the method without the tenant context

			int jobCount = jobService.getJobTotal();
			context.put(JOB_COUNT, jobCount);

		}
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		int jobCount = ((Integer) context.get(JOB_COUNT)).intValue();
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			// checkValue compares the button's job-count expression with the collected total, and
			// on a mismatch the reason quotes that expression.
			Boolean result = AbstractPqlExpression.checkValue(button.getJobCount(), jobCount);
			String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.job.count.not.match",
					button.getJobCount());
			return new ImmutablePair(result, reason);
		}
		return new ImmutablePair(Boolean.TRUE, "");
	}

}
