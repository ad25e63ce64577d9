/*
 * Matches an optional platform list on buttons against the type of the local host. validate checks
 * the list only when the button has one, and it rejects a list of type EXCEPT or an empty list.
 * collect stores the host type as a string in the context. match passes a button with no
 * platforms, and otherwise requires the list to contain the host type.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.OsUtils;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class PlatformProcessingStrategy implements ProcessingStrategy {

	/**
	 * The detected host type is cached in a static field, so it is shared by every instance and
	 * every call, and detectLocalHostType runs only while the field is still null.
	 */
	private static String localHostType = null;

	private static final String PLATFORM = "platform";

	@Override
	public Pair<Boolean, String> validate(Object obj) {
		if (obj instanceof ProductQualifiedLeadButtonResponse) {

			ProductQualifiedLeadButtonResponse btn = (ProductQualifiedLeadButtonResponse) obj;

			boolean result = true;
			String reason = "";

			// A button with no platforms passes validation, because the platform condition is
			// optional.
			if (btn.hasPlatforms()) {
				PqlList platformList = btn.getPlatforms();
				if (PqlList.TYPE.EXCEPT.equals(platformList.getType())) {
					reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.platforms");
					result = false;
				} else if (platformList.isEmpty()) {
					reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.platforms");
					result = false;
				}
			}
			return new ImmutablePair(result, reason);

		}
		return new ImmutablePair(Boolean.TRUE, "");
	}

	@Override
	public void collect(Map<String, Object> context) throws Exception {
		if (context.containsKey(PLATFORM)) {
			return;
		}
		// The host type is detected on the first collect only, and later context maps reuse the
		// cached string.
		if (localHostType == null) {
			localHostType = OsUtils.detectLocalHostType().toString();
		}
		context.put(PLATFORM, localHostType);
	}

	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
		String platform = (String) context.get(PLATFORM);
		if (obj instanceof ProductQualifiedLeadButtonResponse) {
			ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
			// The short-circuit means a button without platforms matches every host, and
			// getPlatforms is read only when the button has platforms.
			Boolean result = !button.hasPlatforms() || button.getPlatforms().contains(platform);
			String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.platform.not.match",
					button.getPlatforms());
			return new ImmutablePair(result, reason);
		}
		return new ImmutablePair(Boolean.TRUE, "");
	}

}
