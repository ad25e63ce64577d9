/*
 * Checks a button's required product-version list and matches it against the short version of the
 * running product. validate rejects a list that is null, of type EXCEPT, or empty, and it reports
 * the first of these it finds. collect stores the short version in the context once per map, and
 * match then requires the button's list to contain it. Objects that are not buttons pass both
 * checks.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ProductVersionProcessingStrategy implements ProcessingStrategy {
	
	private static final String PRODUCT_VERSION = "productversion";
	
	@Override
	public Pair<Boolean, String> validate(Object obj){
		if(obj instanceof ProductQualifiedLeadButtonResponse) {
			
			ProductQualifiedLeadButtonResponse btn = (ProductQualifiedLeadButtonResponse)obj;
			
			PqlList versionList = btn.getProductVersions();
			
			boolean result = true;
			String reason = "";
			
			// The null check comes first, so getType and isEmpty are only called on an existing
			// list.
			if(versionList == null) {
				reason = Lang.get("services.product.qualified.lead.field.required", "button.productVersions");
				result = false;
			}else if(PqlList.TYPE.EXCEPT.equals(versionList.getType())) {
				reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.productVersions");
				result = false;
			}else if(versionList.isEmpty()) {
				reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.productVersions");
				result = false;
			}
			
			return new ImmutablePair(result, reason);
		}
		
		return new ImmutablePair(true, "");
	}
	
	@Override
	public void collect(Map<String, Object> context)throws Exception{
		if(context.containsKey(PRODUCT_VERSION)) {
			return;
		}
		// The version comes from the static VersionService, so this strategy needs no injected
		// beans.
		ProductVersion productVersion = VersionService.getProductVersion();
		String shortVersion = productVersion.getShortVersion();
		context.put(PRODUCT_VERSION, shortVersion);
	}
	
	@Override
	public Pair<Boolean, String> match(Object obj, Map<String, Object> context){
		String shortVersion = (String)context.get(PRODUCT_VERSION);
		if(obj instanceof ProductQualifiedLeadButtonResponse) {
			ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse)obj;
			// This relies on validate having rejected a null list, because getProductVersions is
			// used here without a null check. The reason quotes the whole list.
			Boolean result = button.getProductVersions().contains(shortVersion);
			String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.product.version.not.match", button.getProductVersions());
			return new ImmutablePair(result, reason);
		}
		return new ImmutablePair(true, "");
	}

}
