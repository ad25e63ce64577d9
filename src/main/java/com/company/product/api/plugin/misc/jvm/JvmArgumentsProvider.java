package com.company.product.api.plugin.misc.jvm;

import java.util.List;

/**
 * Supplies the JVM arguments a plugin uses when it starts a helper Java process.
 */
public interface JvmArgumentsProvider {

	List<String> getJvmArguments();
}
