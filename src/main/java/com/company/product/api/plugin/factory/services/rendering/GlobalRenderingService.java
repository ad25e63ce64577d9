package com.company.product.api.plugin.factory.services.rendering;


/**
 * Process-wide access to the rendering service the product installs at start.
 */
public class GlobalRenderingService {

	private static volatile RenderingService renderingService;

	private GlobalRenderingService() {
	}

	public static void setRenderingService(final RenderingService service) {
		renderingService = service;
	}

	/**
	 * Before the service is installed a secret is still never shown: null stays null, anything else is masked.
	 */
	public static String obfuscatePassword(final String password) {
		final RenderingService service = renderingService;
		if (service != null) {
			return service.obfuscatePassword(password);
		}
		return password == null ? null : "***";
	}
}
