package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.rendering.RenderingService;

/**
 * How the product shows values in logs: a secret is never written, only whether it is set.
 */
public class RenderingServiceImpl implements RenderingService {

	static final String MASK = "********";

	@Override
	public String obfuscatePassword(final String password) {
		if (password == null) {
			return null;
		}
		return password.isEmpty() ? "" : MASK;
	}
}
