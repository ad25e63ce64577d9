package com.company.product.api.plugin.plugins.aws.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Object types of the AWS plugin.
 */
public class Constants {

	public enum TYPE implements PluginConstants.PluginType {
		INSTANCE, SNAPSHOT, VOLUME, AMI
	}

	private Constants() {
	}
}
