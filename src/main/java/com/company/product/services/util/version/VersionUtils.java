package com.company.product.services.util.version;

import com.company.product.services.util.version.model.ProductVersion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the product's version tokens in script and resource texts before they are sent to hosts:
 * ${company}, ${companyFull}, ${productName}, ${productAcronymName}, ${version}, ${shortVersion},
 * ${build} and ${copyright}.
 */
public final class VersionUtils {

	private VersionUtils() {
	}

	public static String replaceTokens(String content) {
		if (content == null) {
			return null;
		}
		ProductVersion version = VersionService.getProductVersion();
		Map<String, String> tokens = new LinkedHashMap<>();
		tokens.put("company", version.getCompany());
		tokens.put("companyFull", version.getCompanyFull());
		tokens.put("productName", version.getProductName());
		tokens.put("productAcronymName", version.getProductAcronymName());
		tokens.put("version", version.getVersion());
		tokens.put("shortVersion", version.getShortVersion());
		tokens.put("build", version.getBuild());
		tokens.put("copyright", version.getCopyright());
		String result = content;
		for (Map.Entry<String, String> token : tokens.entrySet()) {
			result = result.replace("${" + token.getKey() + "}", token.getValue() == null ? "" : token.getValue());
		}
		return result;
	}
}
