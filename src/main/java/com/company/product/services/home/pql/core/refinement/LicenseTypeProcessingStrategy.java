/*
 * Checks the license-type lists on buttons and headers and matches them against the lowercased
 * type of the current license. validate rejects a list that is null, of type EXCEPT, or empty, and
 * it reports the first of these it finds, naming the field as button or header. collect stores the
 * license type in the shared context under its key, and match then checks whether each list
 * contains that value. Any object that is neither a button nor a header passes both validate and
 * match.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadHeaderResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LicenseTypeProcessingStrategy implements ProcessingStrategy {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private LicensingService licensingService;

	/**
	 * The context key under which collect stores the license type and match reads it back.
	 */
	private static final String LICENSE_TYPE = "licensetype";

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		if (obj instanceof ProductQualifiedLeadButtonResponse) {

			ProductQualifiedLeadButtonResponse btn = (ProductQualifiedLeadButtonResponse) obj;

			PqlList licenseList = btn.getLicenseTypes();

			boolean result = true;
			String reason = "";

			// The checks run in this order, so a null list is reported as required before getType
			// or isEmpty is called on it.
			if (licenseList == null) {
				reason = Lang.get("services.product.qualified.lead.field.required", "button.licenseTypes");
				result = false;
			} else if (PqlList.TYPE.EXCEPT.equals(licenseList.getType())) {
				reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.licenseTypes");
				result = false;
			} else if (licenseList.isEmpty()) {
				reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.licenseTypes");
				result = false;
			}
			return new ImmutablePair(result, reason);

		} else if (obj instanceof ProductQualifiedLeadHeaderResponse) {

			ProductQualifiedLeadHeaderResponse header = (ProductQualifiedLeadHeaderResponse) obj;

			PqlList licenseList = header.getLicenseTypes();

			boolean result = true;
			String reason = "";

			if (licenseList == null) {
				reason = Lang.get("services.product.qualified.lead.field.required", "header.licenseTypes");
				result = false;
			} else if (PqlList.TYPE.EXCEPT.equals(licenseList.getType())) {
				reason = Lang.get("services.product.qualified.lead.field.not.support.except", "header.licenseTypes");
				result = false;
			} else if (licenseList.isEmpty()) {
				reason = Lang.get("services.product.qualified.lead.field.empty.list", "header.licenseTypes");
				result = false;
			}
			return new ImmutablePair(result, reason);

		}
		// Objects of any other type have no license rule, so they pass validation.
		return new ImmutablePair(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		if (context.containsKey(LICENSE_TYPE)) {
			return;
		}

		LicenseInfoResponse targetLicenseInfo = licensingService.getLicenseInfo();
		LicensingConstants.TYPE targetType = targetLicenseInfo.getType();
		// With no license type, an error is raised through the alerter and an empty string is
		// stored. The key is then present, so collect will not try again on this map, and match
		// will look for "" in the list.
		if (targetType == null) {
			alerter.l7error("services.collect.product.qualified.lead.license.missing");
			context.put(LICENSE_TYPE, "");
			return;
		}

		// The stored value is lowercased so that it can be compared with the list entries. For
		// example, a type that prints as "Standard" is stored as "standard".
		String licenseType = targetType.toString().toLowerCase();
		context.put(LICENSE_TYPE, licenseType);
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		// This entry must have been put there by collect. If it is missing, contains is called
		// with null.
		String licenseType = (String) context.get(LICENSE_TYPE);
		if (obj instanceof ProductQualifiedLeadButtonResponse) {

			ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			// match assumes validate has already rejected a null list, because getLicenseTypes is
			// called here without a null check.
			Boolean result = button.getLicenseTypes().contains(licenseType);
			String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.license.type.not.match",
							button.getLicenseTypes());
			return new ImmutablePair(result, reason);
		}

		if (obj instanceof ProductQualifiedLeadHeaderResponse) {

			ProductQualifiedLeadHeaderResponse header = (ProductQualifiedLeadHeaderResponse) obj;
			Boolean result = header.getLicenseTypes().contains(licenseType);
			// For a header, the license message is wrapped in a header message that also carries
			// the toolbar text, so the reason says which header failed.
			String reason = result ? ""
					: Lang.get("services.refine.product.qualified.lead.header.not.match", header.getToolbarText(),
							Lang.get("services.refine.product.qualified.lead.license.type.not.match",
									header.getLicenseTypes()));
			return new ImmutablePair(result, reason);

		}
		return new ImmutablePair(Boolean.TRUE, "");
	}

}
