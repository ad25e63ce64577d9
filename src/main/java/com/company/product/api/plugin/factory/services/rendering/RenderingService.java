package com.company.product.api.plugin.factory.services.rendering;


/**
 * Renders values for logs.
 */
public interface RenderingService {

	/**
	 * Text to log in place of a secret.
	 */
	String obfuscatePassword(String password);
}
