package com.company.product.api.plugin.features.olr;


/**
 * An attribute an application search can look in; each application lists its own.
 */
public interface OlrSearchAttribute {

	String name();
}
