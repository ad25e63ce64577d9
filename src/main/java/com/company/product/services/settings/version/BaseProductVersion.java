package com.company.product.services.settings.version;

import lombok.Getter;

/**
 * The identity of a product build: maker, product name, version numbers, build and copyright.
 */
@Getter
public class BaseProductVersion {

	private final String company;
	private final String companyFull;
	private final String productName;
	/**
	 * The full version ("10.11.0.12345" style: short version and build).
	 */
	private final String version;
	private final String shortVersion;
	private final String build;
	private final Long buildTimestamp;
	private final String copyright;

	public BaseProductVersion(String company, String companyFull, String productName, String version, String shortVersion, String build, Long buildTimestamp,
			String copyright) {
		this.company = company;
		this.companyFull = companyFull;
		this.productName = productName;
		this.version = version;
		this.shortVersion = shortVersion;
		this.build = build;
		this.buildTimestamp = buildTimestamp;
		this.copyright = copyright;
	}

	@Override
	public String toString() {
		return productName + " " + version;
	}
}
