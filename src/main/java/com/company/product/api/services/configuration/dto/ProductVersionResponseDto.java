/*
 * Has getters but no setters, so values enter only through the all-arguments constructor. Its
 * parameters follow the field order below, so reordering fields changes what each constructor
 * argument means.
 */
package com.company.product.api.services.configuration.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The product's version and the maker's addresses, as the console shows them.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ProductVersionResponseDto {

	private String websiteUrl;
	private String supportEmail;
	private String salesEmail;
	private String productUuid;
	private String updateCheckUrl;
	private String helpCenterUrl;
	private String supportChatUrl;
	private String privacyPolicyUrl;
	private String productPricingUrl;
	private String phone;
	private String supportUrl;
	private String company;
	private String productName;
	private String version;
	private String shortVersion;
	private String build;
	private String copyright;
	/**
	 * Boxed, so it may be null, unlike the primitive fields of other DTOs.
	 */
	private Long releaseDate;
	private String knowledgeBaseUrl;
	private String productAcronymName;
	private String productSupportPackageUploadUrl;
}
