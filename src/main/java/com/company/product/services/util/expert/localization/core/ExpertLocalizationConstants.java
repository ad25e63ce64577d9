package com.company.product.services.util.expert.localization.core;

import java.util.List;

/**
 * Where the console's localization files are and how localization modules are named.
 */
public final class ExpertLocalizationConstants {

	private ExpertLocalizationConstants() {
	}

	/**
	 * Kinds of localization files.
	 */
	public enum FILE_TYPE {
		JAVASCRIPT,
		METADATA
	}

	/**
	 * The folders (under the web application, each starting with "/") holding the console's
	 * message files. The deeper folder comes first: a path is matched against them in this order by "contains".
	 */
	public static final List<String> UI_LOCALIZATION_PATHS = List.of("/resources/locale/tenant", "/resources/locale");

	/**
	 * The message file of the built-in (English) module in each folder.
	 */
	public static final String LOCALIZATION_FILE_NAME_DEFAULT = "messages.js";

	public static final String DEFAULT_MODULE_IDENTIFIER = "default";
	public static final String DEFAULT_LOCALE = "en";
	public static final String DEFAULT_DISPLAY_NAME = "English";

	/**
	 * Metadata files are named "IDENTIFIER.json" in the localization data folder.
	 */
	public static final String METADATA_FILE_EXTENSION = ".json";

	/**
	 * The metadata entry of an exported module bundle.
	 */
	public static final String METADATA_FILE_NAME_FOR_EXPORT = "metadata.json";
}
