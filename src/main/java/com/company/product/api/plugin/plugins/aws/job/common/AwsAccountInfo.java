/*
 * Holds the access key, secret key and region for AWS calls, in Serializable form.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The AWS account and region a job works in.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class AwsAccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessKey;

	private String secretKey;

	private String region;

	/**
	 * Order is access key, secret key, region; all three are Strings, so swapped arguments still
	 * compile.
	 */
	public AwsAccountInfo(final String accessKey, final String secretKey, final String region) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.region = region;
	}

	@Override
	public String toString() {
		// Prints only the region; neither key appears in the text.
		return "AwsAccountInfo{region=" + region + '}';
	}
}
